// Stand-in for the support library's android.support.v8.renderscript.RenderScript: the context the scripts run in (here plain Java).
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
