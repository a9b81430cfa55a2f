/*
 * Manages the push registration id. It stores the id in a preference file and reports it, with
 * device and subscriber details, to a backend event endpoint over HTTPS with Basic authorization.
 * updateRegistrationId is the entry point and runs a silent Play Services check first. It then
 * starts RegisterIdIntentService when no id is stored, or posts the stored id unless this instance
 * already got a successful reply. The header map is built once per instance and shared by every
 * caller of generateHeaders, including PushMessageHandler.
 */
package com.melnerel.android.rbt.gcm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.DataHelper;
import com.melnerel.android.rbt.data.model.DataResponse;
import com.melnerel.android.rbt.services.RegisterIdIntentService;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.android.rbt.util.PreferenceHelper;
import com.melnerel.authlib.AuthHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RegistrationIdManager {

    public static final String KEY_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_MELODY_ITEM_JSON = "extra_melody_item_json";

    /**
     * Lazily filled cache returned by reference from generateHeaders, so a caller that adds
     * entries changes the headers of later requests made through this instance.
     */
    private final HashMap<String, String> headers = new HashMap<>();

    /**
     * Kept per instance and not persisted. It is set only after the backend reports success, so a
     * fresh manager, or a second call before the reply arrives, still sends again.
     */
    boolean regIdSent = false;

    public void updateRegistrationId(@NonNull Activity activity) {
        Log.v("RegistrationIdManager", "updateRegistrationId");
        // With showDialog false, the checker runs in silent mode, so missing Play Services is only
        // logged here.
        final boolean showDialog = false;

        final PlayServicesChecker playServicesChecker = new PlayServicesChecker();
        if (playServicesChecker.checkPlayServicesAvailable(activity, !showDialog)) {
            final String regId = getStoredRegistrationId(activity);
            // A null id covers both a never-saved id and an empty preference file name.
            if (regId == null) {
                startRegistrationService(activity);
            } else {
                if (!regIdSent) {
                    sendRegIdToBackend(activity, regId);
                }
            }
        }
    }

    public void sendRegIdToBackend(@NonNull Context context, @NonNull String regId) {
        // The device id and subscriber values need READ_PHONE_STATE; without it nothing is sent
        // and regIdSent stays false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            Log.v("RegistrationIdManager", "sendRegIdToBackend: " + regId);
            HashMap<String, String> headers = generateHeaders(null);
            final HashMap<String, String> params = new HashMap<>();
            params.put("app_name", "rbt");
            params.put("os", "android");
            params.put("reg_id", regId);
            // Both dates are UTC strings from formatDate; timezone is the whole-hour offset from
            // getTimezoneOffset.
            params.put("timezone", String.valueOf(getTimezoneOffset()));
            params.put("registration_date", getRegistrationDate());
            params.put("last_activity_date", formatDate(System.currentTimeMillis()));
            params.put("device_id", getDeviceId(context));
            params.put("msisdn", AuthHelper.getMsisdn(false, context));
            params.put("imsi", AuthHelper.getImsi(context));

            DataHelper.async().load("https://free.ringback.example/eventapi/save")
                    .as(new TypeToken<DataResponse<List<Integer>>>() {})
                    .initPostRequest(params)
                    .setCustomHeaderFields(headers)
                    .setCallback(new DataHelper.LoaderListener<DataResponse<List<Integer>>>() {
                        @Override
                        public void onComplete(Exception e, DataResponse<List<Integer>> data) {
                            if (e != null) {
                                Log.e("RegistrationIdManager", "Failed to save registration id on backend server", e);
                                return;
                            }
                            // A null body with no exception leaves regIdSent unchanged and logs
                            // nothing.
                            if (data != null) {
                                if (!data.isSuccess()) {
                                    Log.e("RegistrationIdManager", "Failed to save registration id on backend server; response message: \"" + data.message + "\"");
                                } else {
                                    Log.v("RegistrationIdManager", "RegId has been sent successfully");
                                    regIdSent = true;
                                }
                            }
                        }
                    });
        } else {
            android.util.Log.w("RegistrationIdManager", "Cannot save GCM RegId token due to missing READ_PHONE_STATE permission");
        }
    }

    @NonNull
    public HashMap<String, String> generateHeaders(String action) {
        // Returns the cached map from buildAuthHeaders, the same instance on every call.
        return buildAuthHeaders(action);
    }

    public void saveRegistrationId(@NonNull Context context, @NonNull String registrationId) {
        final String preferenceFile = context.getString(R.string.preference_file_do_not_backup);
        // An empty preference file name skips the write with a warning, and
        // getStoredRegistrationId then keeps returning null.
        if (preferenceFile.length() > 0) {
            context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_REGISTRATION_ID, registrationId)
                    .apply();
        } else {
            android.util.Log.w("RegistrationIdManager", "Shared preferences file for data which should not be backed up is not specified");
        }
    }

    private void startRegistrationService(@NonNull Activity activity) {
        activity.startService(new Intent(activity, RegisterIdIntentService.class));
    }

    @NonNull
    private HashMap<String, String> buildAuthHeaders(String action) {
        // Only the first call encodes the credentials: "Basic " plus the Base64 of the
        // user:password string without line breaks, stored under "Authorization".
        if (headers.size() == 0) {
            final String credentials = "API_USERNAME:API_PASSWORD";
            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", auth);
        }
        return headers;
    }

    private String getDeviceId(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    private int getTimezoneOffset() {
        final TimeZone tz = TimeZone.getDefault();
        // Integer division truncates toward zero, and the offset includes daylight saving at the
        // current instant. UTC+5:30 gives 19800000 / 3600000 = 5, and UTC-3:30 gives -3.
        int offset = tz.getOffset(System.currentTimeMillis()) / (3600 * 1000);
        Log.v("RegistrationIdManager", "TIMEZONE%  " + offset);
        return offset;
    }

    private static String getRegistrationDate() {
        final PreferenceHelper ph = PreferenceHelper.getInstance();
        // Falls back to the current time when "first_start_date" was never stored, so the
        // registration date then equals the last activity date.
        return formatDate(ph.getLong("first_start_date", System.currentTimeMillis()));
    }

    private static String formatDate(long time) {
        // A new formatter is built for each call. The Z is a literal that holds because the zone
        // is set to UTC, e.g. 0 formats as "1970-01-01T00:00:00.000Z".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    private String getStoredRegistrationId(@NonNull Context context) {
        final String preferenceFile = context.getString(R.string.preference_file_do_not_backup);
        String regId = null;
        if (preferenceFile.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
            regId = prefs.getString(KEY_REGISTRATION_ID, null);
        } else {
            android.util.Log.w("RegistrationIdManager", "Shared preferences file for data which should not be backed up is not specified");
        }
        return regId;
    }

}
