package com.melnerel.android.rbt;

public final class R$plurals {
	public static final int tw__time_hours					   = 0x7f080000;
	public static final int tw__time_mins						   = 0x7f080001;
	public static final int tw__time_secs						   = 0x7f080002;
}
