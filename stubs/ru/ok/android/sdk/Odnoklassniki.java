// Stand-in for the Odnoklassniki SDK's ru.ok.android.sdk.Odnoklassniki: records what the app asks; no network, no login screen: the host answers for it.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Odnoklassniki {

    public final String appId;
    public final String appKey;
    /** The session a completed sign-in leaves (onTokenResponseReceived). */
    public String accessToken;
    public String[] requestedScopes;
    public final List<String> postedAttachments = new ArrayList<>();
    public OkListener okListener;
    /** What the posting screen answers instead of publishing (the user cancelled, the post failed); null publishes. */
    public String postingError;
    private static Odnoklassniki instance;

    private Odnoklassniki(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public static Odnoklassniki createInstance(Context context, String appId, String appKey) {
        instance = new Odnoklassniki(appId, appKey);
        return instance;
    }

    public static Odnoklassniki getInstance() {
        return instance;
    }

    /** The sign-in screen's answer: the session it opened goes to the OkListener. */
    public void onTokenResponseReceived(String accessToken) {
        this.accessToken = accessToken;
        okListener.onSuccess(new JSONObject());
    }

    /** The sign-in screen's answer when the user cancelled or the sign-in failed. */
    public void onAuthorizationFailed(String error) {
        okListener.onError(error);
    }

    /**
     * Only checks a token is held; the real SDK asks the server.
     */
    public void checkValidTokens(OkListener listener) {
        if (accessToken != null) {
            listener.onSuccess(new JSONObject());
        } else {
            listener.onError("No valid token");
        }
    }

    /** Opens no login screen: the outcome goes to the OkListener when a sign-in completes. */
    public void requestAuthorization(Activity activity, boolean oauthOnly, String... scopes) {
        requestedScopes = scopes;
    }

    public void setOkListener(OkListener listener) {
        okListener = listener;
    }

    public void removeOkListener() {
        okListener = null;
    }

    public void clearTokens() {
        accessToken = null;
    }

    /**
     * userTextEnabled is ignored here; the SDK's posting screen uses it.
     */
    public void performPosting(String attachment, boolean userTextEnabled, OkListener listener) {
        if (accessToken == null) {
            listener.onError("Session is expired");
            return;
        }
        if (postingError != null) {
            listener.onError(postingError);
            return;
        }
        postedAttachments.add(attachment);
        listener.onSuccess(new JSONObject());
    }
}
