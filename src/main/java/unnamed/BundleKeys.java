/*
 * Reports whether an Android Bundle contains every given key.
 */
package unnamed;

import android.os.Bundle;

class BundleKeys {
    static boolean containsAllKeys(Bundle bundle, String... keys) {
        if (bundle != null && keys != null) {
            for (String key : keys) {
                if (!bundle.containsKey(key)) {
                    return false;
                }
            }
            // Also reached with an empty key list, which yields true.
            return true;
        }

        // A null bundle or a null key array yields false.
        return false;
    }
}
