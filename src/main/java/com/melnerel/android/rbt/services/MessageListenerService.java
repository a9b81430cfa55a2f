/*
 * Receives GCM downstream messages, logs the sender and bundle, and hands each data bundle to a
 * new PushMessageHandler with this service as the context.
 */
package com.melnerel.android.rbt.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.melnerel.android.rbt.gcm.PushMessageHandler;
import com.melnerel.android.rbt.util.Log;

public class MessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("MessageListenerService", "GCM: from " + from + "; Bundle: " + data.toString());
        PushMessageHandler pushMessageHandler = new PushMessageHandler();
        pushMessageHandler.processMessage(this, data);
    }
}
