// Stand-in for Fabric's io.fabric.sdk.android.Fabric: records the kits the app starts; no network.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    public static final List<Kit> kits = new ArrayList<>();

    public static void with(Context context, Kit... kits) {
        Fabric.kits.addAll(Arrays.asList(kits));
    }
}
