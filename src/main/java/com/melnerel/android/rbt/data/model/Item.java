/*
 * A catalogue melody with its price terms, plus helpers that build display and statistics text.
 */
package com.melnerel.android.rbt.data.model;

public class Item {
    public String melodyId;
    public String title;
    public String artist;
    public String musicUrl;
    public Integer categoryId;
    public String price;
    public String period;
    public String prolongatePrice;

    /**
     * Only the exact string "0" counts as free, so "0.00" or a null price does not.
     */
    public boolean isFree() {
        return "0".equals(price);
    }

    public String getArtistName() {
        return artist == null ? "" : artist;
    }

    public String statisticsInfo() {
        return melodyId + " " + getDescription();
    }

    /**
     * A null artist gives an empty name, so artist null and title Song give " - Song".
     */
    public String getDescription() {
        return getArtistName() + " - " + title;
    }
}
