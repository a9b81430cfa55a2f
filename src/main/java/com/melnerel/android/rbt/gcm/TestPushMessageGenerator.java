/*
 * Feeds fake push payloads into PushMessageHandler for manual testing, each on a new background
 * thread. showDebugTextPushMessage sends a random text-only bundle, which ends in a plain text
 * notification. showDebugPushMessage sends a url-type bundle that goes through the full melody
 * lookup. Both use the "text", "type" and "url" keys that processMessage reads.
 */
package com.melnerel.android.rbt.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Random;

@Deprecated
public class TestPushMessageGenerator {

    public void showDebugTextPushMessage(@NonNull final Activity activity) {
        new Thread(new Runnable() {

            private final Random random = new Random();

            private final String[] messages = new String[] {
                    "BeeInfo test message",
                    "To write your client application, use the GoogleCloudMessaging API",
                    "When you add the GCM Play Services library to your project, be sure to add it with resources, as described in Set up Google Play Services SDK",
                    "Connected to the target VM, address: 'localhost:8600', transport: 'socket'",
                    "This example shows how to reference the GCM-specific library, which is the only library you'll need to support GCM app development",
            };

            @Override
            public void run() {
                // nextInt(length) gives an index from 0 to length minus 1.
                int num = random.nextInt(messages.length);
                final Bundle data = new Bundle();
                data.putString("text", messages[num]);
                new PushMessageHandler().processMessage(activity, data);
            }
        }).start();
    }

    public void showDebugPushMessage(@NonNull final Activity activity) {
        new Thread(new Runnable() {

            private final Random random = new Random();

            // Each URL carries its push id as the "id=" parameter, which parseMelodyItem extracts
            // and searches for in the response.
            private final String[] urls = new String[] {
                    "https://dev-gf15.ringback.example/EventAPI/json?collection=push&id=56d418b2e4b09c6a5cc2cf29",
                    "https://dev-gf15.ringback.example/EventAPI/json?collection=push&id=56812bb1e4b0c2fb92535c97",
                    "https://dev-gf15.ringback.example/EventAPI/json?collection=push&id=56815568e4b0c2fb92535c99",
                    "https://dev-gf15.ringback.example/EventAPI/json?collection=push&id=56d6b001e4b01972740dfffd"
            };

            private final String[] texts = new String[] {
                    "\"Ария - возьми мое сердце\" (free)!!",
                    "\"тимоти-баклажан$$\"",
                    "\"Ария, возьми мое сердце вместо гудков!\"",
                    "\"Шнур на лабутенах\"",
            };

            @Override
            public void run() {
                // One index picks both the URL and its matching text, so texts must have at least
                // as many entries as urls.
                int num = random.nextInt(urls.length);
                final Bundle data = new Bundle();
                // A fixed suffix and a newline-separated marker are appended to the chosen quoted
                // title.
                data.putString("text", texts[num] + " вместо гудков\n[INTERNAL_PUSH]");
                data.putString("type", "url");
                data.putString("url", urls[num]);
                new PushMessageHandler().processMessage(activity, data);
            }
        }).start();
    }

}
