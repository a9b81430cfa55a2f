// Stand-in for the Google Analytics tracker (event reporting): keeps what it is sent, sends nothing.
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GaTracker {

    // every event logged, as "action", "action key=value" or "action {key=value, ...}"
    public static final List<String> events = new ArrayList<String>();

    public void init(Context context) {
        // the stand-in has no connection to set up
    }

    public void logEvent(String action) {
        events.add(action);
    }

    public void logEvent(String action, String key, String value) {
        events.add(action + " " + key + "=" + value);
    }

    public void logEvent(String action, HashMap<String, String> params) {
        events.add(action + " " + params);
    }
}
