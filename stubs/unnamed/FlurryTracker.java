// Stand-in for the Flurry Analytics SDK (session and event tracking): keeps what it is sent, sends nothing.
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlurryTracker {

    // every event logged, as "name" or "name {key=value, ...}"
    public static final List<String> events = new ArrayList<String>();
    public static boolean sessionActive;

    public FlurryTracker(String apiKey) {
        // the key would open the account's sessions; the stand-in has none
    }

    /**
     * Context is ignored; only the flag changes.
     */
    public void startSession(Context context) {
        sessionActive = true;
    }

    public void endSession(Context context) {
        sessionActive = false;
    }

    public void logEvent(String event) {
        events.add(event);
    }

    public void logEvent(String event, HashMap<String, String> params) {
        events.add(event + " " + params);
    }
}
