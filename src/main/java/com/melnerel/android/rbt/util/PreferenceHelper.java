/*
 * Wraps the app's SharedPreferences file with an in-memory read cache and holds the key names used
 * with it. Each getter loads a key from storage once and then answers from the Bundle. Each putter
 * writes to storage with apply and updates the Bundle at once, so a read right after a put sees
 * the new value before the disk write finishes. getToken instead reads through the auth library's
 * PrefsHelper, using the same file name.
 */
package com.melnerel.android.rbt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.melnerel.android.rbt.App;
import com.melnerel.authlib.oper.PrefsHelper;

public class PreferenceHelper {
    /**
     * Name of the preferences file, also passed to getToken's PrefsHelper.
     */
    public static final String SHARED_PREFERENCES = "rbt.2";
    public static final String KEY_FIRST_START_DATE = "first_start_date";
    public static final String KEY_CATEGORIES_TIMESTAMP_DATE = "categories_timestamp";
    public static final String KEY_MANUAL_AUTH_PRICE_INFO_CACHE = "manual_auth_price_info_cache";
    public static final String GCM_SENT_TOKEN_TO_SERVER = "gcm_sent_token_to_server";
    public static final String KEY_CHECK_STATUS_LAST_CALLED = "check_status_last_called";
    public static final String KEY_SHOW_FIRST_RUN_TAB_ANIMATION = "show_first_run_tab_animation";
    public static final String KEY_DATA_SEND_ALLOWED = "data_send_allowed";
    public static final String KEY_SUBSCRIBED = "is_subscribed";
    public static final String KEY_WARNING_DIALOG_SHOWED = "first_start";
    public static final String KEY_LAUNCH_COUNT = "launch_count";
    public static final String KEY_LAST_LAUNCH_DATE = "last_launch_date";
    public static final String KEY_RATE_DIALOG_SHOW_COUNT = "rate_dialog_show_count";
    public static final String KEY_LAST_RUN_APP_VERSION = "last_run_app_version";

    private static PreferenceHelper instance;

    private SharedPreferences prefs;

    /**
     * Read cache keyed by preference name, filled lazily by the getters and kept for the life of
     * the singleton; once a key is cached, changes made to the file outside this class are not
     * seen.
     */
    private Bundle cache = new Bundle();

    private PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        // Only the first read of a key uses defaultValue to fill the cache, and later calls return
        // the cached value; with "launch_count" absent, getInt(key, 0) caches 0, and a later
        // getInt(key, 5) still returns 0.
        if (!cache.containsKey(key)) {
            cache.putString(key, prefs.getString(key, defaultValue));
        }
        return cache.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        if (!cache.containsKey(key)) {
            cache.putInt(key, prefs.getInt(key, defaultValue));
        }
        // Bundle returns defaultValue when the cached entry holds a different type.
        return cache.getInt(key, defaultValue);
    }
    public boolean getBoolean(String key, boolean defaultValue) {
        if (!cache.containsKey(key)) {
            cache.putBoolean(key, prefs.getBoolean(key, defaultValue));
        }
        return cache.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        if (!cache.containsKey(key)) {
            cache.putLong(key, prefs.getLong(key, defaultValue));
        }
        return cache.getLong(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk asynchronously, while the cache is updated at once.
        prefs.edit().putString(key, value).apply();
        cache.putString(key, value);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        cache.putInt(key, value);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        cache.putBoolean(key, value);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        cache.putLong(key, value);
    }

    /**
     * Created on the first call from the application context.
     */
    public static PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper(App.getAppContext());
        }
        return instance;
    }

    /**
     * Static and uncached: creates a new PrefsHelper from the given context on every call.
     */
    public static String getToken(@NonNull Context context) {
        PrefsHelper prefs = new PrefsHelper(context, SHARED_PREFERENCES);
        return prefs.getToken();
    }
}
