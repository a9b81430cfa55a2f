/*
 * Wraps the Odnoklassniki SDK behind IShareProviderService as a lazily created singleton. init
 * creates the SDK instance and restores the login flag kept in preferences, checking the stored
 * tokens when that flag is set. authorize and post report through OkListener objects that update
 * the package-visible authorized field and the same preference key, so the flag carries over
 * between runs. Results do not come through onActivityResult.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.share.IShareProviderService;
import com.melnerel.android.rbt.util.PreferenceHelper;

import java.net.URL;

import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;

/**
 * Владелец всего "одноклассникного" хозяйства.
 * Singleton.
 * Также служит оберткой к OdnoklassnikiAPI.
 */
public class OdnoklassnikiShareProvider implements IShareProviderService {

    /**
     * Null until init runs with a non-null context; authorize and post use it without a null
     * check, so init must come first.
     */
    Odnoklassniki sdk;
    boolean authorized = false;

    static final String KEY_IS_LOGGED = "OdnoklassnikiHelper_key_is_logged";

    private static IShareProviderService instance;

    private OdnoklassnikiShareProvider() {
    }

    public static IShareProviderService getInstance() {

        if (instance == null)
            instance = new OdnoklassnikiShareProvider();

        return instance;

    }


    @Override
    public void init(Context context, String appKey, String appSecret) {

        if (context != null) {

            sdk = Odnoklassniki.createInstance(context, appKey, appSecret);
            // The stored flag is taken as is at first; TokenCheckListener resets it to false if
            // the token check reports an error.
            authorized = PreferenceHelper.getInstance().getBoolean(KEY_IS_LOGGED, false);

            if (authorized)
                sdk.checkValidTokens(new TokenCheckListener(this));

        }

    }

    @Override
    public void init(Context context) {
        init(context, context.getString(R.string.ok_app_id), context.getString(R.string.ok_app_key));
    }

    @Override
    public boolean isInitialized() {
        return sdk != null;
    }

    @Override
    public boolean isAuthorized() {
        return this.authorized;
    }

    /**
     * The OkListener is set after the authorization request starts; OdnoklassnikiAuthorizeListener
     * removes it again when either outcome arrives.
     */
    @Override
    public void authorize(@NonNull Activity activity, @NonNull INetworkResponseListener listener) {

        // регистрируем требования по разрешением
        final String[] SCOPES = {
                "VALUABLE_ACCESS",
        };

        // инициализируем авторизацию
        sdk.requestAuthorization(activity, false, SCOPES);

        // и слушатель на ответ
        sdk.setOkListener(new OdnoklassnikiAuthorizeListener(this, listener));

    }

    @Override
    public void logout(@Nullable Context context) {

        if (sdk != null)
            sdk.clearTokens();
        // The flag is cleared even when sdk is null, so logout also works before init.
        authorized = false;
        PreferenceHelper.getInstance().putBoolean(KEY_IS_LOGGED, false);

    }


    /**
     * Builds the posting attachment as a JSON string with a text item and a link item;
     * JSONObject.quote wraps and escapes each value, so a message a"b is written as "a\"b" and the
     * JSON stays valid.
     */
    @Override
    public void post(@NonNull Activity activity, @NonNull String message, @NonNull URL url, @NonNull INetworkResponseListener listener) {

        // постим
        sdk.performPosting(
                "{\"media\":[{\"type\":\"text\",\"text\":" + JSONObject.quote(message) + "}, {\"type\":\"link\",\"url\":" + JSONObject.quote(url.toString()) + "}]}",
                false,
                new OdnoklassnikiPostListener(this, listener, activity, message, url));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // IGNORE
        // авторизация обрабатывается через слушателя

    }

}
