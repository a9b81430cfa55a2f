/*
 * Receives the result of the stored-token check made in OdnoklassnikiShareProvider.init. Success
 * keeps the restored login flag, while an error clears it in memory and in preferences.
 */
package unnamed;

import com.melnerel.android.rbt.util.PreferenceHelper;

import org.json.JSONObject;

import ru.ok.android.sdk.OkListener;

class TokenCheckListener implements OkListener {

    final OdnoklassnikiShareProvider owner;

    TokenCheckListener(OdnoklassnikiShareProvider owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // nothing to do here
    }

    @Override
    public void onError(String error) {
        owner.authorized = false;
        PreferenceHelper.getInstance().putBoolean(OdnoklassnikiShareProvider.KEY_IS_LOGGED, false);
    }
}
