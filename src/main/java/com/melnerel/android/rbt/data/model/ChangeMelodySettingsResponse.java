/*
 * Answer to a melody settings change: a return code and an id.
 */
package com.melnerel.android.rbt.data.model;

public class ChangeMelodySettingsResponse {
    public Integer returnCode;
    public String id;
}
