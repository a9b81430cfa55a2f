/*
 * Shows the user agreement full screen in a WebView created in code, with no layout; other screens
 * open it through show.
 */
package com.melnerel.android.rbt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.melnerel.android.rbt.data.PurchaseHelper;

/**
 * Пользовательское соглашение (та же страница, что показывает библиотека авторизации)
 */
public class UserAgreementActivity extends Activity {

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, UserAgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Loads the same URL that PurchaseHelper passes to the auth library as "agreement".
        webView.loadUrl(PurchaseHelper.URL_AGREEMENT);
    }
}
