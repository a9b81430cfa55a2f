/*
 * Holds the resource id of the ic_launcher drawable as a constant.
 */
package com.melnerel.beelineui;

public final class R$drawable {
    public static final int ic_launcher=0x7f0200a4;
}
