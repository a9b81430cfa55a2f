package com.melnerel.android.rbt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.authlib.oper.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The device and account state the purchase and account tests start from, and the auth library's round trip. */
public final class PurchaseDriver {

    public static final String IMSI = "250991234567890";

    private PurchaseDriver() {
    }

    /** A SIM of the operator (25099) with its IMSI and line number; the phone and SMS permissions when granted. */
    public static void device(String operator, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator(operator);
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setLine1Number("79031234567");
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        }
    }

    /** The library's prefs as a device that authorized earlier today has them: a token the stand-in issued. */
    public static String authorizedEarlier(StandInServer server) {
        String token = server.issueToken(IMSI);
        PrefsHelper prefs = new PrefsHelper(RuntimeEnvironment.getApplication(), "rbt.2");
        prefs.saveToken(token);
        prefs.saveUserAgreedAgreement(true);
        prefs.saveLastGetTokenDate(System.currentTimeMillis());
        return token;
    }

    /**
     * Runs the auth library that caller started, as Android would, and hands its result back to caller. The first
     * time the user agrees to the data use and the code the stand-in sent arrives by SMS.
     */
    public static Intent runAuth(Activity caller, StandInServer server) throws Exception {
        ShadowActivity.IntentForResult started = nextAuth(caller);
        assertNotNull("the auth library was not started", started);
        ActivityController<? extends FragmentActivity> auth = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(FragmentActivity.class), started.intent).setup();
        final FragmentActivity library = auth.get();
        AppDriver.waitUntil("the library's agreement or result", () -> library.isFinishing() || fragment(library, "permission") != null);
        if (!library.isFinishing()) {
            View agreement = ((DialogFragment) fragment(library, "permission")).getDialog().getWindow().getDecorView();
            ((CheckBox) agreement.findViewById(com.melnerel.authintlib.R.id.checkbox)).setChecked(true);
            agreement.findViewById(com.melnerel.authintlib.R.id.button2).performClick();
            AppDriver.waitUntil("the SMS code", () -> server.smsCode(IMSI) != null);
            sms(library, "Kod " + server.smsCode(IMSI));
        }
        AppDriver.waitUntil("the auth library's result", library::isFinishing);
        Intent result = shadowOf(library).getResultIntent();
        shadowOf(caller).receiveResult(started.intent, shadowOf(library).getResultCode(), result);
        auth.pause().stop().destroy();
        return result;
    }

    /** Answers the app's last permission request as the system's permission screen does. */
    public static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The next start of the auth library (task 8900) by caller, null if none; the permission requests are passed over. */
    public static ShadowActivity.IntentForResult nextAuth(Activity caller) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != 8900);
        return started;
    }

    // an SMS-DELIVER pdu (GSM 7-bit; digits and the text's letters are plain ASCII there) broadcast as the radio does
    private static void sms(Context context, String text) {
        byte[] head = {0, 4, 4, (byte) 0x81, 0, 0, 0, 0, 0x62, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length()};
        byte[] pdu = java.util.Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
        for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
            int septet = text.charAt(i) & 0x7f;
            pdu[head.length + bit / 8] |= (byte) (septet << (bit % 8));
            if (bit % 8 > 1) {
                pdu[head.length + bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
        context.sendBroadcast(intent, "android.permission.BROADCAST_SMS");
    }

    /** Taps the catalogue row of the melody with this title. */
    public static void tapMelody(Activity activity, String title) throws Exception {
        View root = activity.getWindow().getDecorView();
        AppDriver.waitUntil("the melody " + title, () -> AppDriver.findText(root, title) != null);
        View row = AppDriver.findText(root, title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** A call of the store API as the subscriber's earlier session made it (e.g. a melody bought on another day). */
    public static void call(StandInServer server, String token, String name, String query) throws Exception {
        java.net.URL url = new java.net.URL(server.url() + "/android/2.0/rbt/" + name + "?access_token=" + token + "&" + query);
        url.openStream().close();
    }

    /** The account screen as the main action bar's settings button opens it. */
    public static FragmentActivity openAccount(Activity main) throws Exception {
        View root = main.getWindow().getDecorView();
        AppDriver.waitUntil("the settings button", () -> AppDriver.shows(root.findViewById(com.melnerel.android.rbt.R.id.settings_button)));
        root.findViewById(com.melnerel.android.rbt.R.id.settings_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return (FragmentActivity) Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    /** The fragment with this tag in the activity or any fragment's child manager, or null. */
    public static Fragment fragment(FragmentActivity activity, String tag) {
        return fragment(activity.getSupportFragmentManager(), tag);
    }

    private static Fragment fragment(FragmentManager manager, String tag) {
        Fragment found = manager.findFragmentByTag(tag);
        if (found == null && manager.getFragments() != null) {
            for (Fragment f : manager.getFragments()) {
                if (found == null && f != null && f.isAdded()) {
                    found = fragment(f.getChildFragmentManager(), tag);
                }
            }
        }
        return found;
    }

    /** The first view of the class under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
