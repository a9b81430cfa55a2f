/*
 * Wraps the Facebook SDK behind IShareProviderService as a lazily created singleton. init must run
 * first: it initializes the SDK, creates the CallbackManager that onActivityResult forwards
 * results into, registers the login callback and builds the share callback. authorize and post
 * store the caller's listener in the shared listener field, which the callback classes read and
 * clear when a request ends. post shares a link directly when the current token has publish
 * permission, and otherwise logs in first and then retries.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.melnerel.android.rbt.share.IShareProviderService;

import java.net.URL;
import java.util.Collections;

/**
 * Владелец всего "фейсбучного" хозяйства.
 * Singleton.
 * Также служит оберткой к FacebookAPI.
 */
public class FacebookShareProvider implements IShareProviderService {

    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> shareCallback;
    /**
     * Package-visible so the callback and listener classes can notify and reset it; it holds one
     * pending request, so a new authorize or post replaces an earlier one.
     */
    INetworkResponseListener listener;

    private boolean initialized = false;

    private static IShareProviderService instance;

    private FacebookShareProvider() {
    }

    public static IShareProviderService getInstance() {

        if (instance == null)
            instance = new FacebookShareProvider();

        return instance;

    }

    @Override
    public void init(Context context, String appKey, String appSecret) {
        init(context);
    }

    @Override
    public void init(Context context) {

        // With a null context nothing is set up and isInitialized stays false; onActivityResult
        // relies on the callbackManager created here.
        if (context != null) {

            FacebookSdk.sdkInitialize(context);
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));
            shareCallback = new FacebookShareCallback(this);

            initialized = true;

        }

    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public void authorize(@NonNull Activity activity, @NonNull INetworkResponseListener listener) {

        this.listener = listener;
        LoginManager.getInstance().logInWithPublishPermissions(activity, Collections.singletonList("publish_actions"));

    }

    @Override
    public void logout(@Nullable Context context) {
        LoginManager.getInstance().logOut();
    }


    @Override
    public void post(@NonNull Activity activity, @NonNull String text, @NonNull URL url, @NonNull INetworkResponseListener listener) {

        // Set before the branch so the share callback reports to this listener; on the login path
        // authorize replaces it with the reauthorize listener, which restores it when it replays
        // post.
        this.listener = listener;

        Uri uri = Uri.parse(url.toString());
        ShareLinkContent content = new ShareLinkContent.Builder().setContentDescription(text).setContentUrl(uri).build();

        if (hasPublishPermission())
            ShareApi.share(content, shareCallback);
        else
            authorize(activity, new FacebookReauthorizeListener(this, activity, text, url, listener));

    }

    @Override
    public boolean isAuthorized() {
        // True for any current token, even one without publish_actions, so post may still go
        // through login again.
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void activateApp(Activity activity) {
        AppEventsLogger.activateApp(activity);
    }

    public static void deactivateApp(Activity activity) {
        AppEventsLogger.deactivateApp(activity);
    }

    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null &&
                accessToken.getPermissions().contains("publish_actions");
    }

}
