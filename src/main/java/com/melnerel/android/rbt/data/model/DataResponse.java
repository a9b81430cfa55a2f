/*
 * Generic answer envelope with a success flag, a message and data; isSuccess treats a missing flag
 * as failure.
 */
package com.melnerel.android.rbt.data.model;

public class DataResponse<T> {
    public Boolean success;
    public String message;
    public T data;

    public boolean isSuccess() {
        return success != null && success;
    }
}
