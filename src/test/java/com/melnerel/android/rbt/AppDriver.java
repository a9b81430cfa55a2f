package com.melnerel.android.rbt;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server behind the `rbt.server` setting, a launch of the app as Android
 * does it, and a bounded wait on the main looper.
 */
public final class AppDriver {

    /**
     * Classes whose static "instance" or "sInstance" field is reset between tests. A name missing
     * from the classpath makes forgetSingletons throw ClassNotFoundException.
     */
    private static final String[] SINGLETONS = {
            "com.melnerel.android.rbt.fragment.WaitingDialogManager", "com.melnerel.android.rbt.data.MemoryCacheManager",
            "com.melnerel.android.rbt.util.PreferenceHelper", "com.melnerel.android.rbt.util.FSHelper",
            "com.melnerel.android.rbt.util.RateUsHelper", "com.melnerel.android.rbt.mediaplayer.Player",
            "com.melnerel.android.rbt.data.PriceInfoHelper", "com.melnerel.android.rbt.data.PurchasedMelodiesManager",
            "com.melnerel.android.rbt.share.SocialNetworksManager", "com.melnerel.android.rbt.util.ImageBlurringUtils",
            "com.melnerel.statisticslib.Statistics", "unnamed.FacebookShareProvider", "unnamed.VkShareProvider",
            "unnamed.OdnoklassnikiShareProvider", "unnamed.TwitterShareProvider"};

    private AppDriver() {
    }

    /** Starts a fresh stand-in server, points the app at it and forgets the singletons of an earlier test. */
    public static StandInServer startServer() throws Exception {
        // Reset first, so no singleton built in an earlier test carries its state or its server
        // URL into this one.
        forgetSingletons();
        // Port 0 lets the system pick a free port, so tests never collide on a fixed one.
        StandInServer server = StandInServer.start(0);
        System.setProperty("rbt.server", server.url());
        return server;
    }

    public static void stopServer(StandInServer server) {
        // Cleared even when server is null. MainActivityTest relies on this to drop a setting it
        // wrote by hand.
        System.clearProperty("rbt.server");
        if (server != null) {
            server.stop();
        }
    }

    static void forgetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                // Only non-final static fields with exactly these two names are cleared. Other
                // static state in these classes survives between tests.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getName().equals("instance") || field.getName().equals("sInstance"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Launches the manifest's launcher activity with the launcher's intent. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host has no Google Play services: the advertising-id service the Facebook SDK asks for is absent.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Null when the manifest declares no launcher activity, and then the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of 20000 ms, checked once per pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // idleFor advances the looper's clock by 100 ms of scheduled work. The short real
            // sleep lets background threads, such as network calls, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // A final idle runs whatever the step that made the condition true posted, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shows(View view) {
        return view != null && view.isShown();
    }

    /** The first shown TextView under root whose text equals text, or null. */
    public static TextView findText(View root, CharSequence text) {
        // contentEquals compares the characters whatever CharSequence type the view holds. Views
        // that are not shown never match.
        if (root instanceof TextView && root.isShown() && text.toString().contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Depth-first, children in order, so the first match in layout order wins.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
