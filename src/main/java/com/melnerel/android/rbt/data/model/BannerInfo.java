/*
 * Read-only holder of a banner's image URL and the URL of an app.
 */
package com.melnerel.android.rbt.data.model;

public class BannerInfo {
    String imageUrl;
    String appUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }
}
