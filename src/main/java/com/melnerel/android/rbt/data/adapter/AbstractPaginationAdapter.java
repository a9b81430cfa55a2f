/*
 * Fills an ArrayAdapter page by page from a remote list. Each loadPage call builds a URL from the
 * current offset and page size through PaginationRequest, loads it asynchronously through
 * DataHelper as the subclass's TypeToken type, and appends the result with addAll. currIndex and
 * currLastIndex track the offset window, loadingPage blocks overlapping requests, and hasNextPage
 * turns false once a page returns fewer items than requested. Every data change is also passed on,
 * 200 ms later, to an optional DataSetChangeListener.
 */
package com.melnerel.android.rbt.data.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.DataHelper;
import com.melnerel.android.rbt.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPaginationAdapter<T> extends ArrayAdapter<T> {

    /**
     * Builds page URLs by appending a formatted suffix to a fixed base.
     */
    public static class PaginationRequest {

        private String baseUrl;
        private String urlFormat;

        public PaginationRequest(String baseUrl, String urlFormat) {
            this.baseUrl = baseUrl;
            this.urlFormat = urlFormat;
        }

        /**
         * urlFormat receives the offset first and the page size second, so a format
         * "?offset=%d&limit=%d" with index 20 and 10 items yields baseUrl followed by
         * "?offset=20&limit=10".
         */
        public String getUrl(int index, int itemsPerPage) {
            return baseUrl + String.format(urlFormat, index, itemsPerPage);
        }
    }

    public static final int DEFAULT_ITEMS_PER_PAGE = 10;

    protected PaginationRequest request;
    protected int resourceId;
    /**
     * currIndex is the offset of the page being requested; currLastIndex is the offset where the
     * next page starts.
     */
    protected int currIndex = 0;
    protected int itemsPerPage;
    protected int currLastIndex = 0;
    /**
     * Starts true so the first loadNextPage always sends a request; cleared when a short page
     * arrives.
     */
    protected boolean hasNextPage = true;
    protected DataSetChangeListener dataSetChangeListener;
    private DataHelper.AsyncLoader asyncLoader;

    public AbstractPaginationAdapter(Context context, int resource, List<T> objects, PaginationRequest request, int itemsPerPage) {
        super(context, resource, objects);
        this.itemsPerPage = itemsPerPage;
        this.resourceId = resource;
        this.request = request;
        // With notify-on-change enabled, each addAll in loadPage calls notifyDataSetChanged, which
        // also reaches the listener.
        setNotifyOnChange(true);
    }

     public AbstractPaginationAdapter(Context context, int resource, PaginationRequest request, int itemsPerPage) {
        this(context, resource, new ArrayList<T>(), request, itemsPerPage);
    }

    public AbstractPaginationAdapter(Context context, int resource, PaginationRequest request) {
        this(context, resource, request, DEFAULT_ITEMS_PER_PAGE);
    }

    /**
     * Set for the lifetime of one request; loadNextPage returns early while it is true.
     */
    boolean loadingPage = false;

    /**
     * Gives the loader the full generic list type, which type erasure would otherwise hide.
     */
    protected abstract TypeToken<List<T>> getTypeToken();

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d("AbstractPaginationAdapter", "notifyDataSetChanged");
        if(dataSetChangeListener != null) {
            // new Handler() binds to the calling thread's looper, so this must run on a looper
            // thread. The listener is checked again inside the delayed task because it may be
            // cleared during the 200 ms wait.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(dataSetChangeListener != null) dataSetChangeListener.onDataSetChanged();
                }
            }, 200);
        }
    }

    public interface DataSetChangeListener {
        void onDataSetChanged();
    }

    public DataSetChangeListener getDataSetChangeListener() {
        return dataSetChangeListener;
    }

    public void setDataSetChangeListener(DataSetChangeListener dataSetChangeListener) {
        this.dataSetChangeListener = dataSetChangeListener;
    }
    /**
     * Advances the window before requesting: with itemsPerPage 10 and currLastIndex 20, the
     * request uses offset 20 and currLastIndex becomes 30.
     */
    protected void loadPage() {
        loadingPage = true;
        currIndex = currLastIndex;
        currLastIndex = currIndex + itemsPerPage;
        String url = request.getUrl(currIndex, itemsPerPage);
        Log.d("AbstractPaginationAdapter", "loadPage: url = " + url);
        asyncLoader = DataHelper.async().load(url).as(getTypeToken()).setCallback(new DataHelper.LoaderListener<List<T>>() {
            @Override
            public void onComplete(Exception e, List<T> result) {
                if(e != null) {
                    Log.e("AbstractPaginationAdapter", "error while loading page", e);
                    // On failure the window is rolled back so the next call retries the same
                    // offset; hasNextPage is left unchanged.
                    currLastIndex = currIndex;
                    loadingPage = false;
                    return;
                }
                // A short page, such as 7 of 10, marks the end of the data. A full page keeps
                // hasNextPage true even if nothing follows, so one more request can come back
                // empty.
                if(result.size() < itemsPerPage) {
                    hasNextPage = false;
                }
                Log.d("AbstractPaginationAdapter", "Loaded page: result = " + result);
                addAll(result);
                loadingPage = false;
            }
        });
    }


    /**
     * Ignored while a request is in flight. Otherwise it cancels any earlier loader and starts the
     * next page, unless the end has already been reached.
     */
    public void loadNextPage() {
        Log.d("AbstractPaginationAdapter", "loadNextPage: hasNextPage = " + hasNextPage);
        if(loadingPage) {
            return;
        }
        if(asyncLoader != null) {
            asyncLoader.cancel();
        }
        if (hasNextPage) {
            loadPage();
        }
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }
}
