package com.melnerel.authlib;

import android.os.Bundle;
import android.os.Handler;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.oper.PrefsHelper;

import unnamed.ResponseParser;
import unnamed.SubscriptionResult;

class AuthHelper$7 implements Runnable
{
    final AuthHelper helper;
    final String beenumber;
    final Handler handler;

    AuthHelper$7(AuthHelper authhelper, String s, Handler handler1)
    {
        helper = authhelper;
        beenumber = s;
        handler = handler1;
    }

    public void run()
    {
        String res = helper.netTalker.unsubscribe(helper.login, helper.password, helper.token, beenumber);
        Log.i("AuthHelper", (new StringBuilder("unsubscribe res=")).append(res).toString());

        SubscriptionResult subscriptionResult = (new ResponseParser(helper)).parseSubscription(res);
        if (subscriptionResult == null) {
            helper.utils.sendMsg(handler, 9017);
            return;
        }
        if (subscriptionResult.success) {
        	Log.w("AuthHelper", "auth SUCCESS");
        	helper.utils.sendMsg(handler, 9016);

        	PrefsHelper prefs = new PrefsHelper(helper.context, helper.appId);
        	prefs.saveSubscribed(false);
        	prefs.saveLastCheckStatusDate(-1L);
        	return;
        }

        Log.w("AuthHelper", "ON_SUBSCRIPTION_ERROR");
        Bundle b = new Bundle();
        b.putString("message", subscriptionResult.message);
        helper.utils.sendMsg(handler, 9017, b);
    }
}
