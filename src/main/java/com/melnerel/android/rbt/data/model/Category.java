package com.melnerel.android.rbt.data.model;

public class Category {
    public Integer id;
    public String name;
    public Boolean hideArtistName;
    public String backgroundUrl;

    // the server's image url holds {width} and {height} for the size wanted
    public String getSizedBackgroundUrl(int width, int height) {
        // Null without a background url; e.g. (320, 240) turns every {width} into 320 and every
        // {height} into 240.
        return backgroundUrl == null ? null : backgroundUrl.replace("{width}", String.valueOf(width)).replace("{height}", String.valueOf(height));
    }
}
