/*
 * Holds a date as an unparsed string.
 */
package com.melnerel.android.rbt.data.model;

public class Timestamp {
    public String dateString;
}
