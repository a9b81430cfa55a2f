/*
 * Wraps Twitter login and the tweet composer behind IShareProviderService as a lazily created
 * singleton. init sets up Fabric with the Twitter kits and restores the login flag from
 * preferences. authorize runs the login through a lazily created TwitterAuthClient, whose result
 * must be passed in through onActivityResult, and TwitterAuthorizeCallback records it. post does
 * not check the authorized flag; it opens a composer screen and reports success as soon as the
 * screen is shown.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.melnerel.android.rbt.share.IShareProviderService;
import com.melnerel.android.rbt.util.PreferenceHelper;

import io.fabric.sdk.android.Fabric;

import java.net.URL;

/**
 * Владелец всего "твиттерного" хозяйства.
 * Singleton.
 * Также служит оберткой к TwitterAPI; авторизуется
 * через TwitterAuthClient, публикует через TweetComposer.
 */
public class TwitterShareProvider implements IShareProviderService {

    private TwitterAuthClient authClient;
    boolean authorized = false;

    static final String KEY_IS_LOGGED = "TwitterHelper_key_is_logged";

    private boolean initialized = false;

    private static TwitterShareProvider sInstance;

    private TwitterShareProvider() {
    }

    public static TwitterShareProvider getInstance() {

        if (sInstance == null)
            sInstance = new TwitterShareProvider();

        return sInstance;

    }

    @Override
    public void init(Context context, String appKey, String appSecret) {
        // appKey and appSecret are ignored; the config is built inside init(Context).
        init(context);
    }

    @Override
    public void init(Context context) {

        if (context != null) {

            TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            Fabric.with(context, new Twitter(authConfig), new TweetComposer());
            initialized = true;
            authorized = PreferenceHelper.getInstance().getBoolean(KEY_IS_LOGGED, false);

        }

    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public boolean isAuthorized() {
        return this.authorized;
    }

    @Override
    public void post(@NonNull Activity activity, @NonNull String text, @Nullable URL url, @NonNull INetworkResponseListener listener) {

        // An empty text reports failure without opening the composer; url is optional and may be
        // null.
        if (text.length() > 0) {

            // показываем окно составления твита
            TweetComposer.Builder builder = new TweetComposer.Builder(activity).text(text);
            if (url != null)
                builder = builder.url(url);
            builder.show();

            // результат публикации не отслеживается
            listener.onSuccess();

        } else
            listener.onFail();

    }

    @Override
    public void authorize(@NonNull Activity activity, @NonNull INetworkResponseListener listener) {
        this.getAuthClient().authorize(activity, new TwitterAuthorizeCallback(this, listener));
    }

    @Override
    public void logout(@Nullable Context context) {
        // Clears only the flag here and in preferences; the auth client is not called.
        authorized = false;
        PreferenceHelper.getInstance().putBoolean(KEY_IS_LOGGED, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with other request codes are ignored, so only the auth client's own login result
        // reaches it.
        if (requestCode == this.getAuthClient().getRequestCode())
            this.getAuthClient().onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Created on first use, so authorize and onActivityResult share one client and its request
     * code.
     */
    private TwitterAuthClient getAuthClient() {

        if (authClient == null)
            authClient = new TwitterAuthClient();

        return authClient;

    }

}
