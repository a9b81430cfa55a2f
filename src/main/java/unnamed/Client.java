package unnamed;

import android.os.Handler;
import android.os.Message;

import com.melnerel.authlib.AAuthActivity;

/**
 * The auth activity's handler: AuthHelper's messages reach the activity on its thread.
 */
public class Client extends Handler {

    private final AAuthActivity activity;

    public Client(AAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        AAuthActivity.dispatchMessage(activity, msg);
    }
}
