package com.melnerel.authlib;

import com.melnerel.authlib.log.Log;
import com.melnerel.statisticslib.Statistics;

class AuthHelper$3 implements Runnable
{
    final AuthHelper helper;

    AuthHelper$3(AuthHelper authhelper)
    {
        helper = authhelper;
    }

    public void run()
    {

        try {
            Log.i("WAIT", "Thread start");
            Thread.sleep(AuthHelper.requestTimeout);
            helper.utils.sendMsg(helper.handler, 9011);

            Log.i("WAIT", "Thread fin - NO SMS");
            Statistics
                .getInstance()
                .log("Auth. Ожидание sms с кодом подтверждения", "Результат", "Не пришло sms");

        } catch (InterruptedException e) {
            Log.i("WAIT", "interrupted");
        }
    }
}
