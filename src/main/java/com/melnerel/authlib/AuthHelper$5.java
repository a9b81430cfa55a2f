package com.melnerel.authlib;

import android.os.Bundle;

import com.melnerel.authlib.log.Log;
import com.melnerel.authlib.oper.PrefsHelper;
import com.melnerel.statisticslib.Statistics;

import unnamed.ResponseParser;
import unnamed.VerifyResult;

class AuthHelper$5 implements Runnable
{
    final AuthHelper helper;
    final String code;


    AuthHelper$5(AuthHelper authhelper, String s)
    {
        helper = authhelper;
        code = s;
    }

    public void run()
    {
        String res = helper.netTalker.verify(code,
            helper.login,
            helper.password,
            AuthHelper.currentMethod==85400 ? "imsi" : "msisdn",
            AuthHelper.msisdn,
            helper.handler);

        Log.i("AuthHelper", (new StringBuilder("verify res=")).append(res).toString());
        VerifyResult verifyResult = (new ResponseParser(helper)).parseVerification(res);
        if(verifyResult==null) {
            helper.utils.sendMsg(helper.handler, 9005);
            return;
        }
        if (verifyResult.success) {
            Log.w("AuthHelper", "verification SUCCESS");
            Statistics.getInstance().log("Auth. Верификация", "Результат", "Успешно");

            helper.token = verifyResult.token;
            PrefsHelper prefs = new PrefsHelper(helper.context, helper.appId);
            prefs.saveToken(verifyResult.token);
            prefs.saveAuthParams(AuthHelper.currentMethod, AuthHelper.msisdn);

            helper.utils.sendMsg(helper.handler, 9003);

            Log.w("AuthHelper", "TOKEN saved");
            return;
        }

        Log.w("AuthHelper", "verification ERROR");
        if(verifyResult.errorCode>0) {
            Bundle b = new Bundle();
            b.putInt("error_code", verifyResult.errorCode);
            helper.utils.sendMsg(helper.handler, 9002, b);
        } else {
            helper.utils.sendMsg(helper.handler, 9002);
        }
        Statistics.getInstance().log("Auth. Верификация", "Результат", "Не удалось"+helper.getErrorText(verifyResult.errorCode));
    }
}
