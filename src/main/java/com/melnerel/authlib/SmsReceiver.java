/*
 * Scans each message of an SMS broadcast for the first standalone run of 4 to 6 digits and posts
 * it to the handler as SMS_RECEIVED, with the code under "code"; once one message matches, the
 * rest are ignored.
 */
package com.melnerel.authlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.oper.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Waits for the sms with the confirmation code and hands the code (4 to 6 digits) to the handler.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The lookarounds forbid digits on either side: "code 12345." yields 12345, while a run of 7
     * digits does not match at all.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    private final Handler handler;

    public SmsReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = CODE.matcher(sms.getMessageBody());
            if (matcher.find()) {
                Log.i("SmsReceiver", "code received");
                Bundle b = new Bundle();
                b.putString("code", matcher.group());
                new Utils().sendMsg(handler, AuthHelper.SMS_RECEIVED, b);
                return;
            }
        }
    }
}
