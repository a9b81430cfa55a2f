/*
 * Contract for handling a received push payload Bundle with a Context.
 */
package com.melnerel.android.rbt.gcm;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

public interface IPushMessageHandler {

    void processMessage(@NonNull Context context, @NonNull Bundle data);

}
