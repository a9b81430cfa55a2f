/*
 * Receives the result of OdnoklassnikiShareProvider.post and keeps the post's activity, text and
 * URL, so an expired session can be renewed and the post sent again through
 * OdnoklassnikiReauthorizeListener.
 */
package unnamed;

import android.app.Activity;

import com.melnerel.android.rbt.share.IShareProviderService.INetworkResponseListener;
import com.melnerel.android.rbt.util.PreferenceHelper;

import java.net.URL;

import org.json.JSONObject;

import ru.ok.android.sdk.OkListener;

class OdnoklassnikiPostListener implements OkListener {

    final OdnoklassnikiShareProvider owner;
    final INetworkResponseListener listener;
    final Activity activity;
    final String text;
    final URL url;

    OdnoklassnikiPostListener(OdnoklassnikiShareProvider owner, INetworkResponseListener listener, Activity activity, String text, URL url) {
        this.owner = owner;
        this.listener = listener;
        this.activity = activity;
        this.text = text;
        this.url = url;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        listener.onSuccess();
    }

    @Override
    public void onError(String error) {

        // отрабатываем отмену поста

        if (error.equals("Operation was cancelled by user") || error.equals("Постинг был отменен")) {

            listener.onCancel();

        } else

            // отрабатываем протухший токен

            if (error.equals("Session is expired")) {

                // An expired session clears both the in-memory and the stored login flag before
                // logging in again, so isAuthorized reports false while that login is pending.
                owner.authorized = false;
                PreferenceHelper.getInstance().putBoolean(OdnoklassnikiShareProvider.KEY_IS_LOGGED, false);

                // The caller's listener is not called here; it hears the outcome only after the
                // new login and the retried post.
                owner.authorize(activity, new OdnoklassnikiReauthorizeListener(this));

            } else

                // отрабатываем получение прочих ошибок

                listener.onFail();

    }

}
