/*
 * Response whose list sits three levels deep: data, then its data, then list.
 */
package com.melnerel.android.rbt.data.model;

import java.util.List;

public class ServiceDataCollectionResponse<T> extends ServiceDataResponse<ServiceDataCollectionResponse.CollectionResponse<T>> {

    public static class CollectionResponse<T> {
        public List<T> list;
    }
}
