/*
 * Carries a pending Facebook post through a login step. FacebookShareProvider.post installs it as
 * the provider's listener via authorize when publish permission is missing. On login success it
 * replays post with the saved activity, text, URL and caller listener.
 */
package unnamed;

import android.app.Activity;

import com.melnerel.android.rbt.share.IShareProviderService.INetworkResponseListener;
import com.melnerel.android.rbt.util.Log;

import java.net.URL;

class FacebookReauthorizeListener implements INetworkResponseListener {

    final FacebookShareProvider owner;
    final Activity activity;
    final String text;
    final URL url;
    final INetworkResponseListener callback;

    FacebookReauthorizeListener(FacebookShareProvider owner, Activity activity, String text, URL url, INetworkResponseListener callback) {
        this.owner = owner;
        this.activity = activity;
        this.text = text;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // post replaces owner.listener with callback, so the share result goes straight to the
        // caller rather than to this object.
        owner.post(activity, text, url, callback);
    }

    @Override
    public void onFail() {

        if (owner.listener != null) {

            callback.onFail();
            owner.listener = null;

        }
    }

    @Override
    public void onCancel() {
        Log.d("FacebookHelper", "onCancel");
        if (owner.listener != null) {

            callback.onCancel();
            owner.listener = null;

        }
    }
}
