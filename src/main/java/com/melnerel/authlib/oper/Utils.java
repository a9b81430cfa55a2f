/*
 * Helpers that post messages to a Handler, with or without a Bundle, and test whether an active
 * network is connected.
 */
package com.melnerel.authlib.oper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class Utils {

    public void sendMsg(Handler handler, int what) {
        handler.sendEmptyMessage(what);
    }

    public void sendMsg(Handler handler, int what, Bundle data) {
        // obtainMessage takes a pooled Message already targeted at this handler.
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is null, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
