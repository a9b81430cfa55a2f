/*
 * Application that holds the tracker ids Statistics.init writes into these static fields.
 */
package com.melnerel.statisticslib;

import android.app.Application;

public class App extends Application {
    public static String FLURRY_ID = null;
    public static String GA_ID = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
