package com.melnerel.android.rbt.data;

import android.content.Intent;

/**
 * Receives the results of the auth library (requestCode 8900) and of purchases (requestCode 7890).
 * An "ERROR_CODE" extra above -1 means failure.
 */
public interface IAuthLibResponseListener {
    /**
     * Both flows call it on the main thread; requestCode tells them apart.
     */
    void onAuthLibResult(Intent result, int requestCode);
}
