package com.melnerel.authlib;

class AuthHelper$2 implements Runnable
{
    final AuthHelper helper;

    AuthHelper$2(AuthHelper authhelper)
    {
        helper = authhelper;
    }

    public void run()
    {
        helper.performRegistration(85401);
    }
}
