/*
 * A contact with phone number, name, reference type and melody id.
 */
package com.melnerel.android.rbt.data.model;

public class Contact {
    public Integer id;
    public long phoneNumber;
    public String name;
    public Integer refType;
    public String melodyId;

    /**
     * Sets only id, number and name; refType and melodyId stay null.
     */
    public Contact(int id, long phoneNumber, String name) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.name = name;
    }
}
