// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.identity.TwitterAuthClient: no sign-in screen here;
// authorize records the callback, which hears the outcome when the sign-in's activity result comes.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public int getRequestCode() {
        return 140;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode() || callback == null) {
            return;
        }
        final Callback<TwitterSession> pending = callback;
        callback = null;
        if (resultCode == Activity.RESULT_OK) {
            pending.success(new Result<>(new TwitterSession()));
        } else {
            pending.failure(new TwitterException("Authorize failed."));
        }
    }
}
