package com.melnerel.authlib;

import android.os.Bundle;
import android.os.Handler;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.oper.PrefsHelper;

import unnamed.ResponseParser;
import unnamed.SubscriptionResult;

class AuthHelper$6 implements Runnable
{
    final AuthHelper helper;
    final String channel;
    final String beenumber;
    final int confirmationType;
    final Handler handler;

    AuthHelper$6(AuthHelper authhelper, String s, String s1, int i, Handler handler1)
    {
        helper = authhelper;
        channel = s;
        beenumber = s1;
        confirmationType = i;
        handler = handler1;
    }

    public void run()
    {

        String res = helper.netTalker.subscribe(helper.login, 			
        		helper.password, helper.token, channel, 				
        		beenumber, confirmationType);

        Log.i("AuthHelper", (new StringBuilder("subscribe res=")).append(res).toString());
        SubscriptionResult subscriptionResult = (new ResponseParser(helper)).parseSubscription(res);
   
        if (subscriptionResult == null) {
            helper.utils.sendMsg(handler, 9015);
            return;
        }
        if (subscriptionResult.success) {
        	Log.w("AuthHelper", "auth SUCCESS");
        	helper.utils.sendMsg(handler, 9014);

        	PrefsHelper prefs = new PrefsHelper(helper.context, helper.appId);
        	prefs.saveSubscribed(true);
        	prefs.saveLastCheckStatusDate(System.currentTimeMillis());
        	return;
        }

        Log.w("AuthHelper", "ON_SUBSCRIPTION_ERROR");
        Bundle b = new Bundle();
        b.putString("message", subscriptionResult.message);
        helper.utils.sendMsg(handler, 9015, b);
    }
}
