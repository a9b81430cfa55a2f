package com.melnerel.authlib;

class AuthHelper$4 implements Runnable
{
    final AuthHelper helper;

    AuthHelper$4(AuthHelper authhelper)
    {
        helper = authhelper;
    }

    public void run()
    {
        AuthHelper.msisdn = null;
        helper.register(85401); // register() looks the number up (or asks for it) and sets the method
    }
}
