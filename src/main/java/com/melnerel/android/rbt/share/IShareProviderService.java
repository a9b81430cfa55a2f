/*
 * Contract each social-network share provider implements: initialization, a check for an
 * authorized session, authorization, posting a text with a link, logout, and forwarding of
 * activity results. Outcomes of authorization and posting come back through the nested listener's
 * success, fail or cancel callbacks.
 */
package com.melnerel.android.rbt.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URL;

public interface IShareProviderService {

    void init(Context context);

    /**
     * Two-string initializer; SocialNetworksManager uses it only for SN_OK, passing the context
     * and two string resources.
     */
    void init(Context appId, String appKey, String url);

    boolean isInitialized();

    void onActivityResult(int requestCode, int responseCode, Intent intent);

    boolean isAuthorized();

    void authorize(@NonNull Activity activity, @NonNull IShareProviderService.INetworkResponseListener listener);

    void logout(@Nullable Context context);

    void post(@NonNull Activity activity, @NonNull String textBody,
              @NonNull URL shareUrl,
              @NonNull IShareProviderService.INetworkResponseListener listener);

    interface INetworkResponseListener {
        void onSuccess();

        void onFail();

        void onCancel();
    }
}
