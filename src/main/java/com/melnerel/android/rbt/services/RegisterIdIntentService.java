/*
 * Fetches a GCM registration token on the IntentService worker thread and subscribes it to each
 * listed topic. It then saves the token and sends it to the backend through RegistrationIdManager.
 * An IOException from the token request or from any subscription is logged and skips every later
 * step.
 */
package com.melnerel.android.rbt.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.gcm.RegistrationIdManager;
import com.melnerel.android.rbt.util.Log;

import java.io.IOException;

public class RegisterIdIntentService extends IntentService {

    /**
     * Each name is subscribed as "/topics/" followed by the name.
     */
    private static final String[] topics = {"global"};

    public RegisterIdIntentService() {
        super("RegisterIdIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String regId = null;
        // String literals are interned, so every instance locks the same object and only one
        // fetch-and-register runs at a time in the process.
        synchronized ("RegisterIdIntentService") {
            try{
                Log.v("RegisterIdIntentService", "Retrieving regId...");
                InstanceID instanceID = InstanceID.getInstance(this);

                // Blocking network call for the sender ID taken from resources.
                regId = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                // Subscribing before saving means a failed subscription leaves the token neither
                // saved nor sent.
                subscribeTopics(regId);

                Log.v("RegisterIdIntentService", "regId = " + regId);

                RegistrationIdManager regIdManager = new RegistrationIdManager();
                regIdManager.saveRegistrationId(this, regId);
                regIdManager.sendRegIdToBackend(this, regId);
            } catch (IOException e){
                android.util.Log.e("RegisterIdIntentService", "Failed to complete token refresh", e);
            }
        }
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics){
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
