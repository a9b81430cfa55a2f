package com.melnerel.android.rbt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Пользовательское соглашение (та же страница, что показывает библиотека авторизации)
 */
public class UserAgreementActivity extends Activity {

    private static final String URL_AGREEMENT = "https://ringback.example/agreement";

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, UserAgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(URL_AGREEMENT);
    }
}
