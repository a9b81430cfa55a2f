/*
 * Sets up process-wide state once, before any activity starts. onCreate first stores the
 * application context for static access. It then initializes the shared image loader with default
 * settings and the statistics library with two ids read from string resources.
 */
package com.melnerel.android.rbt;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.melnerel.statisticslib.Statistics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends Application {
    /**
     * Assigned in onCreate, so getAppContext returns null if it is called before
     * Application.onCreate has run.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Statistics.getInstance().init(getString(R.string.flurry_id), getString(R.string.google_analytics_id), appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void showErrorToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
}
