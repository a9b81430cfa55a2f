/*
 * A contact group with id, name, reference type and melody id.
 */
package com.melnerel.android.rbt.data.model;

public class Group {
    public Integer id;
    public String name;
    public Integer refType;
    public String melodyId;
}
