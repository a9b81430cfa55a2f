/*
 * Builds and posts the app's single push notification, which may be tied to a melody item
 * serialized to JSON. showTextNotification passes no item to showMelodyNotification. Both post
 * under notification id 2007, the same id that dismissNotification cancels, so each new
 * notification replaces the previous one. The item JSON travels in intent extras under
 * RegistrationIdManager.EXTRA_MELODY_ITEM_JSON. ACTION_OPEN or ACTION_PURCHASE tells MainActivity
 * which button was pressed.
 */
package com.melnerel.android.rbt.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.activity.MainActivity;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.model.PushMessageMelodyItem;
import com.melnerel.android.rbt.util.CompatibilityUtils;

public class NotificationManager {

    public static final String ACTION_OPEN = NotificationManager.class.getPackage().toString() + "_action_open";
    public static final String ACTION_PURCHASE = NotificationManager.class.getPackage().toString() + "action_purchase";

    public void dismissNotification(@NonNull Context context) {
        ((android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2007);
    }

    void showTextNotification(@NonNull Context context, @NonNull String message) {
        showMelodyNotification(context, message, null);
    }

    void showMelodyNotification(@NonNull Context context, @Nullable String message, @Nullable PushMessageMelodyItem melodyItem) {
        Intent purchaseIntent = new Intent(context, MainActivity.class);
        Intent openIntent = new Intent(context, MainActivity.class);
        // With no item, or if Gson yields null, both intents stay plain launches of MainActivity
        // with no action or extras. The Open and Purchase buttons are still added below.
        if (melodyItem != null) {
            final String melodyItemJson = GsonHelper.getDefaultGson().toJson(melodyItem);
            if (melodyItemJson != null) {
                openIntent.putExtra(RegistrationIdManager.EXTRA_MELODY_ITEM_JSON, melodyItemJson);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openIntent.setAction(ACTION_OPEN);
                purchaseIntent.putExtra(RegistrationIdManager.EXTRA_MELODY_ITEM_JSON, melodyItemJson);
                purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                purchaseIntent.setAction(ACTION_PURCHASE);
            }
        }

        // Both intents target the same activity, and extras do not count toward PendingIntent
        // identity, so the distinct request codes 11223 and 11224 keep the two PendingIntents
        // apart. FLAG_UPDATE_CURRENT rewrites the extras of an existing purchase intent in place.
        // FLAG_CANCEL_CURRENT drops the previous open intent and creates a new one. FLAG_ONE_SHOT
        // lets each fire once.
        PendingIntent purchasePendingIntent = PendingIntent.getActivity(context, 11223, purchaseIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 11224, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);


        // The large-icon resource must be a BitmapDrawable or the cast throws. The vibration
        // pattern alternates wait and buzz in milliseconds: 500 off, 500 on, twice. The LED blinks
        // blue, 500 ms on and 1500 ms off. Tapping the notification body fires the same intent as
        // the Open button.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(((BitmapDrawable) CompatibilityUtils.getDrawable(context, R.drawable.ic_notification_large)).getBitmap())
                .setSmallIcon(R.drawable.gcm_icon).setColor(Color.BLACK)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{500, 500, 500, 500})
                .setLights(Color.BLUE, 500, 1500)
                .setContentIntent(openPendingIntent);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .addAction(R.drawable.ic_list_play, context.getString(R.string.push_notification_open_action), openPendingIntent)
                .addAction(R.drawable.ic_list_purchase, context.getString(R.string.push_notification_purchase_action), purchasePendingIntent);
        final android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When no notification service is returned, nothing is posted and no error is raised.
        if (notificationManager != null) {
            notificationManager.notify(2007, builder.build());
        }
    }

}
