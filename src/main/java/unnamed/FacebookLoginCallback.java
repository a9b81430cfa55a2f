/*
 * Receives Facebook login outcomes, once FacebookShareProvider.init has registered it, and reports
 * them to the provider's current listener, which authorize sets.
 */
package unnamed;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final FacebookShareProvider owner;

    FacebookLoginCallback(FacebookShareProvider owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        onLoginSuccess(loginResult);
    }

    public void onLoginSuccess(LoginResult loginResult) {
        if (owner.listener != null)
            owner.listener.onSuccess();
    }

    @Override
    public void onCancel() {

        if (owner.listener != null) {

            owner.listener.onCancel();
            // Unlike onLoginSuccess, cancel and error clear the listener, so any later callback
            // finds null and does nothing.
            owner.listener = null;

        }

    }

    @Override
    public void onError(FacebookException exception) {

        if (owner.listener != null) {

            owner.listener.onFail();
            owner.listener = null;

        }

    }
}
