package com.melnerel.authlib;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.oper.PrefsHelper;

class AuthHelper$1 implements Runnable
{
    final AuthHelper helper;

    AuthHelper$1(AuthHelper authhelper)
    {
        helper = authhelper;
    }

    public void run()
    {
        helper.prefs = new PrefsHelper(helper.context, helper.appId);
        helper.token = helper.prefs.getToken();
        // the token itself is not written to the log
        Log.i("AuthHelper", (new StringBuilder("init token=")).append(helper.token == null || helper.token.length() == 0 ? helper.token : "***").append(", preferencesName=").append(helper.appId).toString());

        if (helper.token == null || helper.token.length() == 0) {
            helper.register(helper.determineAuthMethod());
            return;
        }
        if (!helper.isTokenFresh()) {
            helper.checkToken(helper.token);
        } else {
            helper.utils.sendMsg(helper.handler, 9009);
        }
    }
}
