/*
 * Receives the TwitterAuthClient login outcome started by TwitterShareProvider.authorize. It
 * records whether a session was returned in the provider's flag and in preferences, then tells the
 * caller's listener.
 */
package unnamed;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.melnerel.android.rbt.share.IShareProviderService;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.android.rbt.util.PreferenceHelper;

class TwitterAuthorizeCallback extends Callback<TwitterSession> {

    final TwitterShareProvider owner;
    final IShareProviderService.INetworkResponseListener listener;

    TwitterAuthorizeCallback(TwitterShareProvider owner, IShareProviderService.INetworkResponseListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void success(Result<TwitterSession> result) {

        // A success result with null data is stored as not authorized, yet the listener still gets
        // onSuccess.
        owner.authorized = result.data != null;

        PreferenceHelper.getInstance().putBoolean(TwitterShareProvider.KEY_IS_LOGGED, owner.authorized);

        listener.onSuccess();

    }

    @Override
    public void failure(TwitterException error) {

        // Failure leaves the authorized flag and the stored value unchanged.
        Log.e("TwitterHelper", "Failed to authorize", error);
        listener.onFail();

    }

}
