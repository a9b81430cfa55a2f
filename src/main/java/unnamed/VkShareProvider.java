/*
 * Connects the app's share-provider interface to the VK SDK. init must run first with a non-null
 * context, since only then is the SDK set up and the initialized flag set. Login is split across
 * two calls: authorize keeps the caller's listener and opens the SDK login screen, and the hosting
 * activity must then pass its result into onActivityResult, which reports to that listener once
 * and drops it. post is separate: it sends a wall post and reports to the listener passed with
 * that call, not to the stored one.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.share.IShareProviderService;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.net.URL;

/**
 * Владелец всего "вконтактного" хозяйства.
 * Singleton.
 * Также служит оберткой к VK SDK: авторизуется через VKSdk.login, публикует на стену.
 */
public class VkShareProvider implements IShareProviderService {

    /**
     * Listener of the login in progress; set by authorize, read and cleared in onActivityResult.
     * It stays null between logins, so a result with no login pending reports to no one.
     */
    private INetworkResponseListener listener;

    /**
     * Becomes true only after init has run with a non-null context; nothing sets it back to false,
     * including logout.
     */
    private boolean initialized = false;

    /**
     * Created lazily by getInstance and then reused for every caller.
     */
    private static IShareProviderService instance;

    private VkShareProvider() {
    }

    /**
     * The first call creates the provider, and later calls return that same object.
     */
    public static IShareProviderService getInstance() {

        if (instance == null)
            instance = new VkShareProvider();

        return instance;

    }

    /**
     * The key and secret are ignored; the VK app id comes from the app's resources inside
     * init(Context).
     */
    @Override
    public void init(Context context, String appKey, String appSecret) {
        init(context);
    }

    @Override
    public void init(Context context) {

        // A null context leaves the SDK untouched and isInitialized false.
        if (context != null) {

            // VKSdk.initialize() требует вызова из Application.onCreate()
            VKSdk.customInitialize(context.getApplicationContext(), context.getResources().getInteger(R.integer.com_vk_sdk_AppId), null);
            initialized = true;

        }

    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Reports the SDK's own login state, so it can be true for a session from an earlier run even
     * before authorize is called.
     */
    @Override
    public boolean isAuthorized() {
        return VKSdk.isLoggedIn();
    }

    /**
     * Only one listener is kept, so a second authorize before the first result arrives replaces
     * the first listener.
     */
    @Override
    public void authorize(@NonNull Activity activity, @NonNull INetworkResponseListener listener) {

        this.listener = listener;
        VKSdk.login(activity, VKScope.WALL);

    }

    @Override
    public void logout(@Nullable Context context) {
        VKSdk.logout();
    }

    /**
     * Reports through the listener given here, not through the stored login listener, so a post
     * and a login in progress do not affect each other.
     */
    @Override
    public void post(@NonNull Activity activity, @NonNull String text, @NonNull URL url, @NonNull final INetworkResponseListener listener) {

        // The post carries the text as the message and the URL string as the attachment.
        VKRequest request = VKApi.wall().post(VKParameters.from(VKApiConst.MESSAGE, text, VKApiConst.ATTACHMENTS, url.toString()));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                listener.onSuccess();
            }

            @Override
            public void onError(VKError error) {
                // A cancelled request goes to onCancel; any other SDK error goes to onFail.
                if (error.errorCode == VKError.VK_CANCELED)
                    listener.onCancel();
                else
                    listener.onFail();
            }
        });

    }

    /**
     * Must be called from the activity that authorize started the login from; otherwise the stored
     * listener is never notified.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                // The null check skips results that arrive when no login is pending, and clearing
                // the field afterwards means a repeated result is not reported twice.
                if (listener != null) {
                    listener.onSuccess();
                    listener = null;
                }
            }

            @Override
            public void onError(VKError error) {
                // Cancellation is told apart from failure here in the same way as in post.
                // Clearing the field ends the login either way, so a later authorize starts clean.
                if (listener != null) {
                    if (error.errorCode == VKError.VK_CANCELED)
                        listener.onCancel();
                    else
                        listener.onFail();
                    listener = null;
                }
            }
        });

    }

}
