// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService: a started Service that hands
// the message in its intent's extras ("from" and the data) to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            final Bundle data = intent.getExtras();
            final String from = data.getString("from");
            data.remove("from");
            // Runs on the main thread, unlike Play services.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
