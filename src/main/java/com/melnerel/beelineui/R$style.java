/*
 * Holds the resource ids of the AppBaseTheme and AppTheme styles.
 */
package com.melnerel.beelineui;

public final class R$style {
    public static final int AppBaseTheme=0x7f0b0004;
    public static final int AppTheme=0x7f0b0087;
}
