/*
 * BeeAttrs lists attribute ids, and BeeAttrs_style is the index Typefaces reads from it.
 */
package com.melnerel.beelineui;

public final class R$styleable {
    public static final int BeeAttrs_style=0;
    public static final int[] BeeAttrs = {
        0x7f010027
    };
}
