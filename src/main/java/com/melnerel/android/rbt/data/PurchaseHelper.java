/*
 * Wraps authorization and melody purchase for the screens. auth starts the auth library's activity
 * for a result and keeps the listener in a static field. The hosting activity must forward
 * onActivityResult here, which hands the result to that listener once and clears it. purchase
 * calls the melody-add endpoint with the stored token and reports the operator's code through the
 * same listener interface under REQUEST_CODE_PURCHASE. It also clears auth data when the SIM
 * changes, maps auth error codes to toasts and opens the web site.
 */
package com.melnerel.android.rbt.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.App;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.model.ChangeMelodySettingsResponse;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;
import com.melnerel.android.rbt.util.PreferenceHelper;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.authintlib.AuthActivity;
import com.melnerel.authlib.AAuthActivity;
import com.melnerel.authlib.AuthHelper;
import com.melnerel.authlib.oper.PrefsHelper;
import com.melnerel.statisticslib.Statistics;

import java.util.Locale;

/**
 * Authorization through the operator's auth library and melody purchases.
 */
public class PurchaseHelper {
    public static final int REQUEST_CODE_PURCHASE = 7890;

    private static final String
            URL_PURCHASE_MELODY = "https://api.example/android/2.0/rbt/prc-subscr-melody-add",
            URL_WEB_PAGE = "https://ringback.example/";
    public static final String URL_AGREEMENT = "https://ringback.example/agreement";

    /**
     * Only one pending listener is kept: a second auth call before the first result replaces it,
     * and the earlier listener is never called.
     */
    private static IAuthLibResponseListener authListener;

    public static void auth(FragmentActivity activity, IAuthLibResponseListener listener) {
        authListener = listener;
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra("task_type", AAuthActivity.TASK_TYPE_AUTH_ONLY);
        // The library keeps its auth data in this preferences file, the same one
        // logoutIfSIMCardChanged opens through PrefsHelper.
        intent.putExtra("preferences_storage_name", PreferenceHelper.SHARED_PREFERENCES);
        intent.putExtra("client_id", "YOUR_CLIENT_ID");
        intent.putExtra("client_secret", "YOUR_CLIENT_SECRET");
        intent.putExtra("ordering_channel", "AppAndroid");
        intent.putExtra("app_name", "rbt");
        intent.putExtra("agreement", URL_AGREEMENT);
        intent.putExtra("flurry_id", activity.getString(R.string.flurry_id));
        intent.putExtra("google_analytics_id", activity.getString(R.string.google_analytics_id));
        // The task type also serves as the request code that onActivityResult matches.
        activity.startActivityForResult(intent, AAuthActivity.TASK_TYPE_AUTH_ONLY);
    }

    /**
     * Hands the auth library's result to the listener given to auth(); the activity that started it calls this.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AAuthActivity.TASK_TYPE_AUTH_ONLY && authListener != null) {
            IAuthLibResponseListener listener = authListener;
            // Cleared before the call, so a repeated result with the same code is ignored and the
            // listener is used only once.
            authListener = null;
            // no data: the user left the auth screen
            listener.onAuthLibResult(data != null ? data : new Intent().putExtra(AAuthActivity.ERROR_CODE, AuthHelper.ERROR_CODE_NO_USER_PERMISSION), requestCode);
        }
    }

    /**
     * Buys the melody for the authorized user; the listener gets the operator's code as "result_code"
     * ("000" success, "" when the request failed) with requestCode 7890.
     */
    public static void purchase(FragmentActivity activity, final IAuthLibResponseListener listener, String melodyId, String param) {
        String url = String.format("%s?access_token=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&melody_id=%s&channel=main&statistic=0",
                URL_PURCHASE_MELODY,
                PreferenceHelper.getToken(activity),
                melodyId);
        // Sent as param2 only when given, percent-encoded by Uri.encode.
        if (param != null) {
            url += "&param2=" + Uri.encode(param);
        }
        DataHelper.async()
                .load(url)
                .as(new TypeToken<ServiceDataResponse<ChangeMelodySettingsResponse>>() {})
                .setCallback(new DataHelper.LoaderListener<ServiceDataResponse<ChangeMelodySettingsResponse>>() {
                    @Override
                    public void onComplete(Exception e, ServiceDataResponse<ChangeMelodySettingsResponse> result) {
                        // Formatted to three digits: returnCode 0 gives "000" and 12 gives "012";
                        // an exception or an unsuccessful response gives "".
                        String resultCode = e == null && result.isSuccess()
                                ? String.format(Locale.US, "%03d", result.data.data.returnCode) : "";
                        listener.onAuthLibResult(new Intent().putExtra("result_code", resultCode), REQUEST_CODE_PURCHASE);
                    }
                });
    }

    public static void logoutIfSIMCardChanged(Context context) {
        PrefsHelper prefs = new PrefsHelper(context, PreferenceHelper.SHARED_PREFERENCES);
        // Boolean.FALSE.equals treats a null answer as no change, so only a definite mismatch
        // clears the auth data and deletes the cached purchased melodies.
        if (Boolean.FALSE.equals(prefs.isSameAuthorizedSIMCard(context))) {
            prefs.clearAuthInfo(false);
            PurchasedMelodiesManager.instance().deleteCachedData();
        }
    }

    public static void showAuthErrorMessage(Context context, int errorCode) {
        // Any code not listed here gets the generic error message.
        switch (errorCode) {
            case AuthHelper.ERROR_CODE_USER_NOT_FOUND:
                App.showErrorToast(context, R.string.error_user_not_found);
                break;
            case AuthHelper.ERROR_CODE_NOT_BEELINE_USER:
                App.showErrorToast(context, R.string.error_not_beeline_user);
                break;
            case AuthHelper.ERROR_CODE_NO_USER_PERMISSION:
                App.showErrorToast(context, R.string.err_user_not_granted_permissions);
                break;
            default:
                App.showErrorToast(context, R.string.error_unknown);
                break;
        }
    }

    public static void openWebPage(FragmentActivity activity) {
        // Logged with the account-screen location whichever screen calls this method.
        Statistics.getInstance().log(StatisticsEvents.EVENT_OPEN_WEB_PAGE, StatisticsEvents.ACTION_LOCATION, StatisticsEvents.LABEL_LOCATION_USER_ACCOUNT_SCREEN);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_WEB_PAGE)));
    }
}
