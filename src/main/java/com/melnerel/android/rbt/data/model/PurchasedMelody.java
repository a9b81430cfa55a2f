/*
 * A purchased melody; toString joins artist and title as in "A - B", and statisticsInfo puts the
 * id in front.
 */
package com.melnerel.android.rbt.data.model;

public class PurchasedMelody {
    public String id;
    public String title;
    public String artist;
    public String music_url;
    public Integer categoryId;
    public String categoryName;

    public String statisticsInfo() {
        return id + " " + artist + " - " + title;
    }

    @Override
    public String toString() {
        return artist + " - " + title;
    }
}
