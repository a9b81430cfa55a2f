/*
 * Holds the resource id of the style attribute, also listed in R$styleable.BeeAttrs.
 */
package com.melnerel.beelineui;

public final class R$attr {
    public static final int style=0x7f010027;
}
