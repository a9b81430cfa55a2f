package com.melnerel.android.rbt.data;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One shared Gson instance; Gson is thread-safe, so DataHelper's worker threads can parse with it
 * at the same time.
 */
public class GsonHelper {
    // the api names its json fields in lower case with underscores: musicUrl <-> "music_url"
    private static final Gson defaultGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static Gson getDefaultGson() {
        return defaultGson;
    }
}
