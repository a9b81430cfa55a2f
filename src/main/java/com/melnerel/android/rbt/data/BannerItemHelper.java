/*
 * Keeps the banner in static fields for the whole process. receiveInfo starts one asynchronous
 * request. On a successful response with data, it copies the text, image URL and info URL and then
 * sets the flag. The getters return null until that happens.
 */
package com.melnerel.android.rbt.data;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.data.model.DataResponse;

/**
 * The catalogue banner's info, received from the store when the catalogue loads; until then no banner is shown.
 */
public class BannerItemHelper {
    /**
     * Set only after all three fields are copied, on the main thread where the callback runs. It
     * is never reset, so a later failed request keeps the previous banner.
     */
    public static boolean wasInfoReceived = false;

    private static String text;
    private static String imageUrl;
    private static String infoUrl;

    private static class BannerItemInfo {
        String text;
        String imageUrl;
        String infoUrl;
    }

    /**
     * Asks the store for the banner; a failed request leaves the lists without one.
     */
    public static void receiveInfo() {
        DataHelper.async().load("https://api.ringback.example/android/2.0/app/rbt/banner?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET")
                .as(new TypeToken<DataResponse<BannerItemInfo>>() {})
                .setCallback(new DataHelper.LoaderListener<DataResponse<BannerItemInfo>>() {
                    @Override
                    public void onComplete(Exception e, DataResponse<BannerItemInfo> result) {
                        if (e == null && result != null && result.isSuccess() && result.data != null) {
                            text = result.data.text;
                            imageUrl = result.data.imageUrl;
                            infoUrl = result.data.infoUrl;
                            wasInfoReceived = true;
                        }
                    }
                });
    }

    public static String getText() {
        return text;
    }

    public static String getImageUrl() {
        return imageUrl;
    }

    public static boolean isAvailable() {
        return wasInfoReceived;
    }

    public static String getInfoUrl() {
        return infoUrl;
    }
}
