/*
 * Forwards analytics events to a FlurryTracker and a GaTracker; init creates each one only when
 * its id is non-null. A shared static enabled flag gates everything: open sets it from the current
 * Wi-Fi state and starts a Flurry session, WiFiBroadcastReceiver updates it through
 * setWifiConnected, and every log overload returns at once while it is false. Callers take the
 * singleton from getInstance, call init, then call open before logging and close afterwards.
 */
package com.melnerel.statisticslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

import unnamed.FlurryTracker;
import unnamed.GaTracker;

public class Statistics {

    /**
     * Starts false, so nothing is logged until open or setWifiConnected turns it on.
     */
    private static boolean enabled = false;

    private static Statistics instance = null;

    private static FlurryTracker flurryTracker = null;
    private static GaTracker gaTracker = null;
    private ConnectivityManager connectivityManager = null;


    private Statistics(){

    }

    public void init(String flurryId, String gaId, Context context){
        App.FLURRY_ID = flurryId;
        App.GA_ID = gaId;

        if (App.FLURRY_ID != null)
            flurryTracker = new FlurryTracker(flurryId);

        if (App.GA_ID != null) {
            gaTracker = new GaTracker();
            gaTracker.init(context);
        }
    }

    public static Statistics getInstance(){
        if (instance == null) {
            instance = new Statistics();
        }
        return (instance);
    }

    private boolean isWifiConnected(Context c){
        if (connectivityManager == null){
            // Fetched once, from the first context passed in, and cached for later calls.
            connectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

        }
        NetworkInfo currentNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Devices without Wi-Fi report no network info for it
        return (currentNetworkInfo != null && currentNetworkInfo.isConnectedOrConnecting());
    }



    public void open(Context c){
        enabled = isWifiConnected(c);
        if ((enabled) && (flurryTracker != null))
            flurryTracker.startSession(c);
    }

    public void close(Context c){
        if ((enabled) && (flurryTracker != null))
            flurryTracker.endSession(c);
    }

    public synchronized void log(String action){
        if (!enabled) return;

        if (flurryTracker != null)
            flurryTracker.logEvent(action);

        if (gaTracker != null)
            gaTracker.logEvent(action);
    }

    public synchronized void log(String action, String key, String value){
        if (!enabled) return;

        if (flurryTracker != null){
            // FlurryTracker takes a map, so the single key and value are wrapped in one; GaTracker
            // receives them directly.
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put(key, value);
            flurryTracker.logEvent(action, pairs);
        }

        if (gaTracker != null)
            gaTracker.logEvent(action, key, value);
    }

    public synchronized void log(String action, HashMap<String, String> pairs){
        if (!enabled) return;

        if (flurryTracker != null)
            flurryTracker.logEvent(action, pairs);

        if (gaTracker != null)
            gaTracker.logEvent(action, pairs);
    }

    /**
     * Package-private so that WiFiBroadcastReceiver can switch logging without going through open;
     * no Flurry session is started here.
     */
    static void setWifiConnected(boolean connected){
        enabled = connected;
    }

}
