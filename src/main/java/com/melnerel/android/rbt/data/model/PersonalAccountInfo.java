/*
 * Account state: a service status code and the default melody's id.
 */
package com.melnerel.android.rbt.data.model;

public class PersonalAccountInfo {
    public Integer serviceStatus;
    public String defaultMelodyId;
}
