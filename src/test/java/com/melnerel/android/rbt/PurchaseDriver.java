package com.melnerel.android.rbt;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.melnerel.authlib.oper.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The device and account the purchase and account tests start from; the system parts they pass through. */
public final class PurchaseDriver {

    /**
     * Starts with the same five digits as the operator "25099" that the tests pass to device.
     */
    public static final String IMSI = "250991234567890";

    private PurchaseDriver() {
    }

    /** A SIM on this network operator ("25099": the operator's own) with its IMSI; the permissions if granted. */
    public static void device(String operator, boolean granted) {
        // The shadow setters change only what this emulated TelephonyManager reports.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator(operator);
        shadowOf(tm).setSubscriberId(IMSI);
        // When not granted, the permissions are left as they are, so a test can drive the request
        // through answerPermissions.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        }
    }

    /** The library's prefs as on a device that authorized earlier today: a token the stand-in issued. */
    public static String authorizedEarlier(StandInServer server) {
        String token = server.issueToken(IMSI);
        // "rbt.2" is the prefs name the tests read the token back from as well. Both must agree.
        PrefsHelper prefs = new PrefsHelper(RuntimeEnvironment.getApplication(), "rbt.2");
        prefs.saveToken(token);
        prefs.saveUserAgreedAgreement(true);
        // Stamping the current time makes the saved token count as fetched today.
        prefs.saveLastGetTokenDate(System.currentTimeMillis());
        return token;
    }

    /** A store API call of the subscriber's earlier session (e.g. a melody bought on another day). */
    public static void call(StandInServer server, String token, String name, String query) throws Exception {
        // Called only for its effect on the server. The body is not read, and token and query go
        // into the URL unencoded, so they must already be URL-safe.
        new URL(server.url() + "/android/2.0/rbt/" + name + "?access_token=" + token + "&" + query).openStream().close();
    }

    /** Runs the auth library that caller started and hands its result back; the first time the user agrees and the SMS code arrives. */
    public static void runAuth(Activity caller, StandInServer server) throws Exception {
        // Started activities are consumed while searching, so starts passed over here are gone for
        // later checks.
        ShadowActivity.IntentForResult started = nextAuth(caller);
        assertNotNull("the auth library was not started", started);
        ActivityController<? extends FragmentActivity> auth = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(FragmentActivity.class), started.intent).setup();
        FragmentActivity library = auth.get();
        // Either the library finishes at once (agreement given earlier) or it shows its
        // "permission" dialog.
        AppDriver.waitUntil("the library's agreement or result", () -> library.isFinishing() || fragment(library, "permission") != null);
        if (!library.isFinishing()) {
            View agreement = ((DialogFragment) fragment(library, "permission")).getDialog().getWindow().getDecorView();
            ((CheckBox) agreement.findViewById(com.melnerel.authintlib.R.id.checkbox)).setChecked(true);
            agreement.findViewById(com.melnerel.authintlib.R.id.button2).performClick();
            // Both are needed: a broadcast sent before SmsReceiver registers would reach no one.
            AppDriver.waitUntil("the SMS code and its receiver", () -> server.smsCode(IMSI) != null
                    && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.broadcastReceiver instanceof com.melnerel.authlib.SmsReceiver));
            sms(library, "Kod " + server.smsCode(IMSI));
        }
        AppDriver.waitUntil("the auth library's result", library::isFinishing);
        // Delivers the library's own result code and intent to the caller, as the system would on
        // return.
        shadowOf(caller).receiveResult(started.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        // Torn down so the library activity does not keep posting work into later steps.
        auth.pause().stop().destroy();
    }

    /** The next start of the auth library (task 8900) by caller, null if none; other starts are passed over. */
    public static ShadowActivity.IntentForResult nextAuth(Activity caller) {
        ShadowActivity.IntentForResult started;
        // Returns null once no started activity is left.
        do {
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != 8900);
        return started;
    }

    /** Answers the last permission request as the system's permission screen does. */
    public static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.IntentForResult request;
        // A permission request must be pending. Otherwise request becomes null and the loop throws
        // NullPointerException.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granted before the result is delivered, so a check the app makes on receiving it already
        // sees the grant.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    // an SMS-DELIVER pdu (GSM 7-bit: ASCII letters and digits keep their codes) broadcast as the radio does
    private static void sms(Context context, String text) {
        byte[] head = {0, 4, 4, (byte) 0x81, 0, 0, 0, 0, 0x62, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length()};
        // The body packs each character into 7 bits. "Kod 123456" is 10 characters, 70 bits, so
        // (70 + 7) / 8 = 9 bytes.
        byte[] pdu = Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
        for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
            // Character i starts at bit 7 * i. Its low bits go into byte bit / 8, shifted by bit %
            // 8, and the (byte) cast drops what overflows.
            pdu[head.length + bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
            // With bit % 8 of 0 or 1 all 7 bits fit in one byte. Otherwise the rest spills into
            // the next one. For example, at bit 14 (14 % 8 = 6) two bits fit and the other five go
            // on, shifted right by 8 - 6 = 2.
            if (bit % 8 > 1) {
                pdu[head.length + bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        // Only receivers holding BROADCAST_SMS get this broadcast.
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu})
                .putExtra("format", "3gpp"), "android.permission.BROADCAST_SMS");
    }

    /** Taps the list row (of the catalogue or the account) that shows this text. */
    public static void tapRow(Activity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        AppDriver.waitUntil(text, () -> AppDriver.findText(root, text) != null);
        View row = AppDriver.findText(root, text);
        // Climbs to the list's direct child, which is what getPositionForView expects. Text
        // outside any ListView ends in a ClassCastException.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Uses the row's own position and id, as a real tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The purchase dialog of the catalogue's first melody, as tapping its row opens it. */
    public static Dialog openPurchase(FragmentActivity main) throws Exception {
        // Waits for the row, so the catalogue must be able to load.
        tapRow(main, "Любовь на расстоянии");
        AppDriver.waitUntil("the purchase dialog", () -> fragment(main, "purchase") != null);
        return ((DialogFragment) fragment(main, "purchase")).getDialog();
    }

    /** The account screen as the main action bar's settings button opens it. */
    public static FragmentActivity openAccount(Activity main) throws Exception {
        AppDriver.waitUntil("the settings button", () -> AppDriver.shows(main.findViewById(R.id.settings_button)));
        main.findViewById(R.id.settings_button).performClick();
        // Consumes the next started activity. It must be the account screen, started directly by
        // the button.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(FragmentActivity.class), started).setup().get();
    }

    /** The fragment with this tag in the activity or in a fragment's child manager, or null. */
    public static Fragment fragment(FragmentActivity activity, String tag) {
        return fragment(activity.getSupportFragmentManager(), tag);
    }

    private static Fragment fragment(FragmentManager manager, String tag) {
        Fragment found = manager.findFragmentByTag(tag);
        // getFragments may return null, so it is checked on every pass. Only added fragments are
        // searched, depth-first.
        for (int i = 0; found == null && manager.getFragments() != null && i < manager.getFragments().size(); i++) {
            Fragment f = manager.getFragments().get(i);
            found = f != null && f.isAdded() ? fragment(f.getChildFragmentManager(), tag) : null;
        }
        return found;
    }
}
