// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the device has Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; the real method checks the device's installed Play services.
        return ConnectionResult.SUCCESS;
    }

    /** SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, SERVICE_INVALID. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
