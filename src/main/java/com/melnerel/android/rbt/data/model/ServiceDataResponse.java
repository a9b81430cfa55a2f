/*
 * Response envelope whose data wraps one more data field of type T.
 */
package com.melnerel.android.rbt.data.model;

public class ServiceDataResponse<T> extends DataResponse<ServiceDataResponse.ServiceData<T>> {

    public static class ServiceData<T> {
        public T data;
    }
}
