/*
 * Fetches the price text for the user's token and caches it in preferences. getPriceInfo returns
 * the last stored text, even in a later run, without waiting for the network. initPriceInfo does
 * nothing without a token.
 */
package com.melnerel.android.rbt.data;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.ServiceDataResponse;
import com.melnerel.android.rbt.util.PreferenceHelper;

/**
 * The service's price text for the authorized user, kept between runs.
 */
public class PriceInfoHelper {
    private static final String URL_GET_PRICE_INFO = "https://api.example/android/2.0/rbt/common-subscr-service-get-price-info";

    private static PriceInfoHelper instance;

    public static PriceInfoHelper instance() {
        if (instance == null) {
            instance = new PriceInfoHelper();
        }
        return instance;
    }

    /**
     * @return the last price text received, "" if none
     */
    public String getPriceInfo() {
        return PreferenceHelper.getInstance().getString(PreferenceHelper.KEY_MANUAL_AUTH_PRICE_INFO_CACHE, "");
    }

    public void initPriceInfo(Activity activity) {
        String token = PreferenceHelper.getToken(activity);
        if (token == null) {
            return;
        }
        DataHelper.async()
                .load(String.format("%s?access_token=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET",
                        URL_GET_PRICE_INFO,
                        token))
                .as(new TypeToken<ServiceDataResponse<String>>() {})
                .setCallback(new DataHelper.LoaderListener<ServiceDataResponse<String>>() {
                    @Override
                    public void onComplete(Exception e, ServiceDataResponse<String> result) {
                        // Only a successful response with non-null text overwrites the cache;
                        // otherwise the stored text stays. Nothing is passed back to the caller,
                        // so screens read the text later through getPriceInfo.
                        if (e == null && result.isSuccess() && result.data.data != null) {
                            PreferenceHelper.getInstance().putString(PreferenceHelper.KEY_MANUAL_AUTH_PRICE_INFO_CACHE, result.data.data);
                        }
                    }
                });
    }
}
