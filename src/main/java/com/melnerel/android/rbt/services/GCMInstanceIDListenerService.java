/*
 * When Google Play services signals that the instance ID token needs refreshing, starts
 * RegisterIdIntentService to fetch and register a new token.
 */
package com.melnerel.android.rbt.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.melnerel.android.rbt.util.Log;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Log.v("GCMInstanceIDListener", "GCM: onTokenRefresh");
        Intent intent = new Intent(this, RegisterIdIntentService.class);
        startService(intent);
    }
}
