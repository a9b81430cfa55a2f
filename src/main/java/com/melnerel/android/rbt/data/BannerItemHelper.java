package com.melnerel.android.rbt.data;

/**
 * The catalogue banner's info; nothing in the app receives it yet, so no banner is shown.
 */
public class BannerItemHelper {
    public static boolean wasInfoReceived = false;

    private static String text;
    private static String imageUrl;
    private static String infoUrl;

    public static String getText() {
        return text;
    }

    public static String geImageUrl() {
        return imageUrl;
    }

    public static boolean isAvailable() {
        return wasInfoReceived;
    }

    public static String getInfoUrl() {
        return infoUrl;
    }
}
