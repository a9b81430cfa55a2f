package unnamed;

import android.os.Handler;
import android.os.Message;

import com.melnerel.authlib.AAuthActivity;

/**
 * The auth activity's handler: AuthHelper's messages reach the activity on its thread.
 */
public class AuthActivityHandler extends Handler {

    private final AAuthActivity activity;

    public AuthActivityHandler(AAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper this handler was created on.
        AAuthActivity.dispatchMessage(activity, msg);
    }
}
