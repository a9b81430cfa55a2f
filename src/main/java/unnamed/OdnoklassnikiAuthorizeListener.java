/*
 * Handles the reply to OdnoklassnikiShareProvider.authorize. It detaches itself from the SDK, and
 * on success it marks the provider authorized and persists that flag before notifying the caller.
 */
package unnamed;

import com.melnerel.android.rbt.share.IShareProviderService.INetworkResponseListener;
import com.melnerel.android.rbt.util.PreferenceHelper;

import org.json.JSONObject;

import ru.ok.android.sdk.OkListener;

class OdnoklassnikiAuthorizeListener implements OkListener {

    final OdnoklassnikiShareProvider owner;
    final INetworkResponseListener listener;

    OdnoklassnikiAuthorizeListener(OdnoklassnikiShareProvider owner, INetworkResponseListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {

        owner.sdk.removeOkListener();

        owner.authorized = true;
        PreferenceHelper.getInstance().putBoolean(OdnoklassnikiShareProvider.KEY_IS_LOGGED, true);

        listener.onSuccess();

    }

    @Override
    public void onError(String error) {

        owner.sdk.removeOkListener();

        // Only these two exact error texts count as cancellation; any other text reports failure.
        if (error.equals("Авторизация была отменена") || error.equals("access_denied"))
            listener.onCancel();
        else
            listener.onFail();

    }
}
