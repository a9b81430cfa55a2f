package com.melnerel.android.rbt;

public final class R$raw {
	public static final int gtm_analytics 	= 0x7f060000;
	public static final int tw__cacerts 		= 0x7f060001;
}
