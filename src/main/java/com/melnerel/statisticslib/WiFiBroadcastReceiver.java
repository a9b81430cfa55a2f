/*
 * Copies a broadcast's boolean connected extra into Statistics, switching event logging on or off;
 * an intent without that extra counts as disconnected.
 */
package com.melnerel.statisticslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WiFiBroadcastReceiver extends BroadcastReceiver {

    public WiFiBroadcastReceiver(){
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = intent.getBooleanExtra("connected", false);
        if (isConnected) Statistics.setWifiConnected(true);
                else Statistics.setWifiConnected(false);
    }
}
