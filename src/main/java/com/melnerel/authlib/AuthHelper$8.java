package com.melnerel.authlib;

import android.os.Bundle;
import android.os.Handler;

import com.melnerel.authlib.log.Log;

import unnamed.ResponseParser;
import unnamed.SubscriptionResult;

class AuthHelper$8 implements Runnable
{
    final AuthHelper helper;
    final String beenumber;
    final Handler handler;

    AuthHelper$8(AuthHelper authhelper, String s, Handler handler1)
    {
        helper = authhelper;
        beenumber = s;
        handler = handler1;
    }

    public void run()
    {
        String res = helper.netTalker.checkSubscriptionStatus(helper.login, helper.password, helper.token, beenumber);
        Log.i("AuthHelper", (new StringBuilder("chekSubscriptionStatus res=")).append(res).toString());
        Log.i("AuthHelper", (new StringBuilder("chekSubscriptionStatus beenumberToSubscribe=")).append(beenumber).toString());

        SubscriptionResult subscriptionResult = (new ResponseParser(helper)).parseSubscription(res);
        if (subscriptionResult == null) {
            helper.utils.sendMsg(handler, 9013);
            return;
        }
        if (subscriptionResult.success) {
        	Log.w("AuthHelper", (new StringBuilder("checkSubscriptionStatus SUCCESS  res.subscriptionStatus=")).append(subscriptionResult.status).toString());
        	Bundle b = new Bundle();
            b.putInt("status", subscriptionResult.status);
            helper.utils.sendMsg(handler, 9012, b);
        } else {
            Log.w("AuthHelper", "auth ERROR");
            Bundle b = new Bundle();
            b.putString("message", subscriptionResult.message);
            helper.utils.sendMsg(handler, 9013, b);
        }
    }

}
