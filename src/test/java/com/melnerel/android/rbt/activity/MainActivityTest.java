/*
 * Checks that MainActivity, pointed at an address where no server listens, ends on the ping error
 * text and leaves no waiting screen behind. The rbt.server property is set directly here, without
 * AppDriver.startServer, and cleared after each test.
 */
package com.melnerel.android.rbt.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * With a null server, stopServer only clears the rbt.server property that the test set.
     */
    @After
    public void clearSetting() {
        AppDriver.stopServer(null);
    }

    @Test
    public void startWithoutServerEndsInPingError() throws Exception {
        // Binding port 0 makes the OS pick a free port; closing the socket right away leaves
        // nothing listening there, so the app's connection is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("rbt.server", "http://127.0.0.1:" + port);

        Activity activity = AppDriver.launch().get();
        final String pingError = activity.getString(R.string.server_ping_error);
        final TextView status = (TextView) activity.findViewById(R.id.statusText);
        // Waits for both visibility and text, because the status view may already be visible with
        // another message while loading.
        AppDriver.waitUntil("the ping error", () -> status.getVisibility() == View.VISIBLE && pingError.contentEquals(status.getText()));

        assertTrue(activity instanceof MainActivity);
        // Runs any pending fragment removal first, so the check sees the state after the error
        // rather than a transaction still queued.
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("waiting_screen"));
    }
}
