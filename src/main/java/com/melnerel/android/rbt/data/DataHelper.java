/*
 * Runs HTTP requests on background daemon threads and delivers their results on the main thread. A
 * DataHelper picks one of two shared executors: a cached pool for parallel calls or a single
 * thread for ordered calls. load stores the URL, and as or asString builds an AsyncLoader.
 * Optional POST params and headers are set on the loader, and setCallback submits it. The loader
 * reads the body, returns it as a String or parses it with the shared Gson into the requested
 * type, and posts either the result or the exception to the callback.
 */
package com.melnerel.android.rbt.data;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads urls off the main thread and hands the results to callbacks on the main thread.
 */
public class DataHelper {

    /**
     * Daemon threads, so these workers do not by themselves keep the JVM from exiting.
     */
    private static final ThreadFactory daemonThreads = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DataHelper");
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * Both pools are static and shared by every DataHelper; the cached pool adds a thread for each
     * concurrent request and reuses idle ones.
     */
    private static final ExecutorService parallelExecutor = Executors.newCachedThreadPool(daemonThreads);
    private static final ExecutorService queueExecutor = Executors.newSingleThreadExecutor(daemonThreads);

    private final ExecutorService executor;
    /**
     * Stored by load and read by as and asString; calling either before load passes a null URL to
     * the loader.
     */
    private String url;

    private DataHelper(ExecutorService executor) {
        this.executor = executor;
    }

    public static DataHelper async() {
        return new DataHelper(parallelExecutor);
    }

    /**
     * Requests made through this one run one at a time, in the order they were made.
     */
    public static DataHelper asyncQueue() {
        return new DataHelper(queueExecutor);
    }

    /** Runs the task on the main thread (it notifies the views) once the requests queued before it are answered. */
    public void executeInSingleThreadQueue(final Runnable task) {
        // The task waits behind earlier asyncQueue requests on the queue thread and is then posted
        // to the main thread. Those requests posted their callbacks first, so the task runs after
        // them.
        queueExecutor.execute(() -> new Handler(Looper.getMainLooper()).post(task));
    }

    public DataHelper load(String url) {
        this.url = url;
        return this;
    }

    public <T> AsyncLoader<T> as(TypeToken<T> typeToken) {
        // Each call builds a new loader that holds its own executor and URL, so a later load on
        // this DataHelper does not change it.
        return new AsyncLoader<>(executor, url, typeToken.getType());
    }

    public AsyncLoader<String> asString() {
        return new AsyncLoader<>(executor, url, String.class);
    }

    // the rbt.server property, when set, takes the place of the url's scheme, host and port
    static String serverUrl(String url) {
        String server = System.getProperty("rbt.server");
        if (server == null) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    public interface LoaderListener<T> {
        void onComplete(Exception e, T result);
    }

    public static class AsyncLoader<T> implements Runnable {
        private final ExecutorService executor;
        private final String url;
        private final Type type;
        /**
         * Bound to the main looper, which can be obtained from any thread, so the callback always
         * runs on the main thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private HashMap<String, String> postParams;
        private HashMap<String, String> headers;
        private LoaderListener<T> callback;
        /**
         * volatile because cancel may be called from the caller's thread while the worker and main
         * threads read the flag.
         */
        private volatile boolean cancelled = false;

        AsyncLoader(ExecutorService executor, String url, Type type) {
            this.executor = executor;
            this.url = url;
            this.type = type;
        }

        public AsyncLoader<T> initPostRequest(HashMap<String, String> params) {
            postParams = params;
            return this;
        }

        public AsyncLoader<T> setCustomHeaderFields(HashMap<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Starts the request; the callback is called on the main thread unless the loader is cancelled.
         */
        public AsyncLoader<T> setCallback(LoaderListener<T> callback) {
            this.callback = callback;
            // Submission happens here, so headers and POST params must be set before setCallback;
            // values set afterwards may or may not be seen by the worker.
            executor.execute(this);
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Cancelled before it started: no request is made and no callback is called.
            if (cancelled) {
                return;
            }
            T result = null;
            Exception error = null;
            try {
                String body = request();
                // String.class skips Gson and returns the raw body; any other type is parsed by
                // the shared Gson. Any I/O, HTTP or parse exception becomes the error passed on
                // with a null result.
                result = type == String.class ? (T) body : GsonHelper.getDefaultGson().<T>fromJson(body, type);
            } catch (Exception e) {
                error = e;
            }
            final Exception e = error;
            final T r = result;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, so cancelling after the request has
                    // finished but before delivery still suppresses the callback.
                    if (!cancelled) {
                        callback.onComplete(e, r);
                    }
                }
            });
        }

        private String request() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // With params, the request becomes a POST with a URL-encoded form body; without
                // them, HttpURLConnection's default GET is used. Null values are sent empty. For
                // example, {a=1, b=x y} gives "a=1&b=x+y", in HashMap order.
                if (postParams != null) {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> param : postParams.entrySet()) {
                        form.append(form.length() > 0 ? "&" : "")
                                .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                    }
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                }
                int status = connection.getResponseCode();
                // Any status of 400 or above throws before the body is read, so error bodies never
                // reach Gson.
                if (status >= 400) {
                    throw new IOException("HTTP " + status);
                }
                InputStream in = connection.getInputStream();
                try {
                    return new StringParser().parse(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    public static class StringParser {
        public String parse(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads to end of stream in 4096-byte chunks and decodes all the bytes at once as
            // UTF-8, so a multi-byte character split across two chunks still decodes correctly.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
