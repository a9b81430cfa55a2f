/*
 * Holds the resource id of the app_name string as a constant.
 */
package com.melnerel.beelineui;

public final class R$string {
    public static final int app_name=0x7f0700ad;
}
