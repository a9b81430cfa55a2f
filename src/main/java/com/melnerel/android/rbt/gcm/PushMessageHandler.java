/*
 * Turns an incoming push Bundle into a notification. A payload with type "url" starts two chained
 * asynchronous loads. First the push URL returns a JSON envelope, and the item embedded under the
 * push's id is cut out of it. Then the item's full record is fetched by itemId, merged with fields
 * from the first item and shown as a melody notification. Any other payload that has text shows a
 * plain text notification. Each error along the chain is logged and ends it without notifying.
 */
package com.melnerel.android.rbt.gcm;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.DataHelper;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.model.DataResponse;
import com.melnerel.android.rbt.data.model.PushMessageMelodyItem;
import com.melnerel.android.rbt.util.Log;

import java.util.HashMap;

public class PushMessageHandler implements IPushMessageHandler {

    @Override
    public void processMessage(@NonNull Context context, @NonNull Bundle data) {
        // The keys "text", "type" and "url" form the whole payload this handler reads;
        // TestPushMessageGenerator builds bundles with the same keys.
        String text = data.getString("text", null);

        String type = data.getString("type", "");
        String url = data.getString("url", "");

        if (type.equals("url") && url != null) {
            // load melody info by url
            requestMelodyInfo(context, url.replace("\\/", "/"), text);
        } else if (text != null) {
            new NotificationManager().showTextNotification(context, text);
        }
    }

    private void requestMelodyInfo(@NonNull final Context context, @NonNull final String url, @Nullable final String text) {
        final RegistrationIdManager registrationIdManager = new RegistrationIdManager();
        // Sends the same Basic Authorization header map that RegistrationIdManager uses for
        // backend registration.
        HashMap<String, String> headers = registrationIdManager.generateHeaders(null);
        DataHelper.async().load(url)
                .asString()
                .setCustomHeaderFields(headers)
                .setCallback(new DataHelper.LoaderListener<String>() {
                    @Override
                    public void onComplete(Exception e, String data) {
                        if (e != null) {
                            Log.e("PushMessageHandler", "Retrieve melody info error", e);
                            return;
                        }
                        if (data != null) {
                            PushMessageMelodyItem melodyItem = parseMelodyItem(data, url);
                            if (melodyItem != null) {
                                loadItemAndNotify(context, text, melodyItem);
                            }
                        }
                    }
                });
    }

    @Nullable
    final PushMessageMelodyItem parseMelodyItem(@NonNull String data, @NonNull String url) {
        PushMessageMelodyItem melodyItem = null;
        DataResponse<Void> response = null;
        try {
            response = GsonHelper.getDefaultGson().fromJson(data, new TypeToken<DataResponse<Void>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            Log.e("PushMessageHandler", "Melody info is not JSON", e);
        }
        boolean success = response != null && response.isSuccess();
        if (success) {
            // The id is the text after the first "id=", up to the next "&":
            // ".../json?collection=push&id=42&x=1" yields "42".
            int start = url.indexOf("id=") + "id=".length();
            String id = url.contains("id=") ? url.substring(start) : "";
            if (id.length() > 0) {
                int position = id.indexOf('&');
                if (position >= 0) {
                    id = id.substring(0, position);
                }
                if (id.length() > 0) {
                    start = data.indexOf(id) + id.length();
                    String str = data.substring(start);
                    start = str.indexOf(":");
                    start = str.indexOf("{", start);
                    // The next "{" after the first colon following the id starts the item object,
                    // and everything before it is dropped.
                    if (start > 0) {
                        str = str.substring(start); // "{...

                        // find the brace that closes the first object
                        int closingBrace = 0;
                        int openingBrace = 0;
                        // Advances both cursors one match at a time until no "{" remains ahead or
                        // a "}" comes before the next "{". Trace for "{a:{b}}": the first pass
                        // finds "}" at 5 and "{" at 3, so it loops. The second pass finds "}" at 6
                        // and no "{", so it stops, and the slice keeps indexes 0 to 6, the whole
                        // nested object.
                        do {
                            closingBrace = str.indexOf("}", ++closingBrace);
                            openingBrace = str.indexOf("{", ++openingBrace);
                        } while (openingBrace != -1 && closingBrace >= openingBrace);

                        str = str.substring(0, closingBrace + 1);
                        melodyItem = GsonHelper.getDefaultGson().fromJson(str, PushMessageMelodyItem.class);
                    }
                }
            }
        }
        return melodyItem;
    }

    /**
     * melodyItem comes from parseMelodyItem and is non-null here; its itemId fills the path of the
     * fixed item endpoint.
     */
    private void loadItemAndNotify(@NonNull final Context context, @Nullable final String text, final PushMessageMelodyItem melodyItem) {
        String url = String.format("https://free.ringback.example/android/rbt/item/%s", melodyItem.itemId);
        DataHelper.async().load(url)
                .as(new TypeToken<PushMessageMelodyItem>() {})
                .setCallback(new DataHelper.LoaderListener<PushMessageMelodyItem>() {
                    @Override
                    public void onComplete(Exception e, PushMessageMelodyItem data) {
                        if (e != null) {
                            Log.e("PushMessageHandler", "Retrieve melody info error", e);
                            return;
                        }
                        // The fetched record is used only if it has both an itemId and a musicUrl.
                        // The push text and the push-side item's imageUrl and param2 then
                        // overwrite the fetched values before the notification is shown.
                        if (data != null && data.itemId != null && data.musicUrl != null) {
                            data.text = text;
                            data.imageUrl = melodyItem.imageUrl;
                            data.param2 = melodyItem.param2;
                            new NotificationManager().showMelodyNotification(context, text, data);
                        }
                    }
                });
    }
}
