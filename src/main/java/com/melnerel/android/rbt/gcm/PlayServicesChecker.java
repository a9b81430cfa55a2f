/*
 * Reports whether Google Play Services is usable on the device, returning true only for
 * ConnectionResult.SUCCESS. Every other result returns false. A user-recoverable error shows the
 * library's resolution dialog unless silentMode is set, and an unrecoverable one is only logged.
 */
package com.melnerel.android.rbt.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melnerel.android.rbt.util.Log;

public class PlayServicesChecker {

    /**
     * Non-silent variant: it may show a dialog, so it has to run on the UI thread.
     */
    public boolean checkPlayServicesAvailable(@NonNull Activity activity) {
        return checkPlayServicesAvailable(activity, false);
    }

    public boolean checkPlayServicesAvailable(@NonNull Activity activity, boolean silentMode) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (!silentMode) {
                    // Request code 9000 is the value the activity receives in onActivityResult
                    // when the dialog's resolution finishes.
                    final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                            9000);
                    errorDialog.show();
                } else {
                    Log.w("PlayServicesChecker", "Google Play Services not available; do nothing in silentMode");
                }
            } else {
                Log.w("PlayServicesChecker", "This device is not supported by Google Play Services.");
            }
            return false;
        }
        return true;
    }


}
