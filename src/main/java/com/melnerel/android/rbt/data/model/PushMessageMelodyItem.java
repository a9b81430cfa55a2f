/*
 * A melody item from a push message, with item id, text, image URL and param2.
 */
package com.melnerel.android.rbt.data.model;

public class PushMessageMelodyItem extends Item {
    public String itemId;
    public String text;
    public String imageUrl;
    public String param2;
}
