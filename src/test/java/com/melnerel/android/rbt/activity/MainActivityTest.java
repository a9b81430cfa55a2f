package com.melnerel.android.rbt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melnerel.android.rbt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clearSetting() {
        System.clearProperty("rbt.server");
    }

    @Test
    public void startWithoutServerEndsInPingError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("rbt.server", "http://127.0.0.1:" + port);

        Context context = RuntimeEnvironment.getApplication();
        // The host has no Google Play services: the advertising-id service the Facebook SDK asks for is absent.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        String pingError = context.getString(R.string.server_ping_error);
        TextView status = (TextView) activity.findViewById(R.id.statusText);
        long deadline = System.currentTimeMillis() + 20000;
        while (!(status.getVisibility() == View.VISIBLE && pingError.contentEquals(status.getText()))
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(pingError, status.getText().toString());
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("waiting_screen"));
        assertTrue(activity instanceof MainActivity);
    }
}
