/*
 * Receives the outcome of ShareApi.share started by FacebookShareProvider.post and reports it to
 * the provider's current listener; cancel and error also clear that listener, so it is told of
 * them at most once.
 */
package unnamed;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.melnerel.android.rbt.util.Log;

class FacebookShareCallback implements FacebookCallback<Sharer.Result> {

    final FacebookShareProvider owner;

    FacebookShareCallback(FacebookShareProvider owner) {

        this.owner = owner;
    }

    @Override
    public void onSuccess(Sharer.Result shareResult) {
        onShareSuccess(shareResult);
    }

    @Override
    public void onCancel() {
        Log.d("FacebookHelper", "onCancel");
        if (owner.listener != null) {

            owner.listener.onCancel();
            owner.listener = null;

        }
    }

    @Override
    public void onError(FacebookException error) {
        Log.d("FacebookHelper", String.format("Error: %s", error.toString()));
        if (owner.listener != null) {

            owner.listener.onFail();
            owner.listener = null;

        }
    }

    public void onShareSuccess(Sharer.Result shareResult) {

        // A result without a post id counts as neither success nor failure: the listener gets no
        // call and stays set.
        if (shareResult.getPostId() != null && owner.listener != null) {

            owner.listener.onSuccess();

        }

    }

}
