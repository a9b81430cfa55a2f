/*
 * Drives the authorization activity under Robolectric the way the app launches it, against the
 * server that AppDriver starts for each test. Each test builds the launch intent through
 * PurchaseHelper.auth on a host activity, then starts AuthActivity with it. It then polls with
 * AppDriver.waitUntil for a dialog tag, a logged server request or the activity finishing. Dialogs
 * are driven by clicking views found by id, SMS codes arrive as SMS_RECEIVED broadcasts, and
 * preferences written under PREFS carry consent, token and status between launches within one
 * test.
 */
package com.melnerel.authintlib;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.data.PurchaseHelper;
import com.melnerel.android.rbt.util.PreferenceHelper;
import com.melnerel.authlib.AuthHelper;
import com.melnerel.authlib.SmsReceiver;
import com.melnerel.authlib.oper.PrefsHelper;
import com.melnerel.statisticslib.WiFiBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import unnamed.FlurryTracker;
import unnamed.GaTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The authorization library as the app starts it (PurchaseHelper.auth), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /**
     * IMSI is both the subscriber id the shadow phone reports and the key under which the server's
     * SMS codes and tokens for that SIM are looked up. PREFS is the preferences name that
     * PrefsHelper and AuthHelper.init are given.
     */
    private static final String IMSI = "250991234567890", PREFS = PreferenceHelper.SHARED_PREFERENCES;
    /**
     * 86,400,000 ms. Token and status dates are set as multiples of it back from now, for example
     * 2 * DAY for a token two days old.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private StandInServer server;
    private Application app;
    private ShadowTelephonyManager phone;
    /**
     * Every controller from start() lands here so that tearDown can take each one through pause,
     * stop and destroy.
     */
    private final List<ActivityController<AuthActivity>> started = new ArrayList<>();
    /**
     * heard collects the intents the app's listener gets, and heardCode holds the code of the
     * latest one. requestCode is the code the host used to start the library; each appIntent()
     * call overwrites it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private int requestCode, heardCode;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps its request log limited to this test, so count() totals
        // start at zero.
        server = AppDriver.startServer();
        app = RuntimeEnvironment.getApplication();
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The shadow reports an IMSI by default; tests that need the phone-number path set the
        // subscriber id back to null.
        phone.setNetworkOperator("25099");
        phone.setSubscriberId(IMSI);
        // Robolectric denies permission checks unless they are granted on the shadow application.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.BROADCAST_SMS");
    }

    @After
    public void tearDown() {
        // Activities are closed before the server stops, in reverse of the order they were set up.
        for (ActivityController<AuthActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        AppDriver.stopServer(server);
    }

    // ---- the jobs

    @Test
    public void consentRefusedClosesWith99999AcceptedStartsAuthorizationAndIsRemembered() throws Exception {
        AuthActivity auth = start(appIntent());
        click(dialog(auth, "permission"), R.id.button1);
        assertEquals(99999, result(auth).getIntExtra("ERROR_CODE", -1));

        // In silent mode no dialog appears. Consent is still missing, so the activity finishes at
        // once and reports the same 99999 by broadcast.
        Intent silent = appIntent().putExtra("silent_mode", true);
        auth = start(silent);
        assertTrue(auth.isFinishing());
        // Only the latest broadcast is read, since earlier ones stay in the shadow's list.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.melnerel.authlib.AUTH_RESULT", broadcast.getAction());
        assertEquals(99999, broadcast.getIntExtra("ERROR_CODE", -1));

        auth = start(appIntent());
        Dialog permission = dialog(auth, "permission");
        click(permission, R.id.button2); // the box is not ticked: nothing starts
        ((CheckBox) permission.findViewById(R.id.checkbox)).setChecked(true);
        click(permission, R.id.button2);
        // The server holds an SMS code only after a registration, so this wait shows authorization
        // began.
        AppDriver.waitUntil("the SMS code", () -> server.smsCode(IMSI) != null);
        assertEquals(1, count("POST /authlib/register"));

        // Consent is now stored, so this launch skips the permission dialog and goes on to POST
        // /authlib/authorize.
        auth = start(appIntent());
        AppDriver.waitUntil("authorization", () -> count("POST /authlib/authorize") == 1);
        assertNull(auth.getSupportFragmentManager().findFragmentByTag("permission"));
    }

    @Test
    public void firstAuthorizationByImsiVerifiesTheSmsCodeAndSavesTokenAndSim() throws Exception {
        consent();
        AuthActivity auth = start(appIntent());
        // The code sits among other digit runs (the eleven-digit number and the 5), so a
        // successful result shows the library picked out the code.
        sms("Для номера 79031234567 код входа " + code(IMSI) + ", действует 5 минут");
        Intent result = result(auth);
        assertTrue(result.getBooleanExtra("auth_result", false));
        assertNotNull(result.getStringExtra("token"));
        assertEquals(result.getStringExtra("token"), PreferenceHelper.getToken(app));

        // Replaying the result with the captured requestCode reaches the listener from appIntent
        // with code 8900 and the same intent.
        PurchaseHelper.onActivityResult(requestCode, Activity.RESULT_OK, result);
        assertEquals(8900, heardCode);
        assertEquals(result, heard.get(0));
        PrefsHelper prefs = new PrefsHelper(app, PREFS); // the SIM binding: another SIM is told apart
        phone.setSubscriberId("250990000000001");
        assertEquals(Boolean.FALSE, prefs.isSameAuthorizedSIMCard(app));
        phone.setSubscriberId(IMSI);
        assertEquals(Boolean.TRUE, prefs.isSameAuthorizedSIMCard(app));
    }

    @Test
    public void withoutImsiAndNumberTheNumberIsAskedAndVerifiedByMsisdn() throws Exception {
        consent();
        // Without a subscriber id the library asks for the phone number.
        phone.setSubscriberId(null);
        AuthActivity auth = start(appIntent());
        Dialog number = dialog(auth, "enter_msisdn");
        EditText input = number.findViewById(R.id.input_field);
        input.setText("9031234567");
        // The ten typed digits are regrouped as they are entered.
        assertEquals("903 123-45-67", input.getText().toString());
        click(number, R.id.enter_btn);
        // The server keys this code by the eleven-digit number, a 7 ahead of the ten typed digits.
        sms("Код: " + code("79031234567"));
        assertTrue(result(auth).getBooleanExtra("auth_result", false));
        assertEquals(Boolean.TRUE, new PrefsHelper(app, PREFS).isSameAuthorizedSIMCard(app));
    }

    @Test
    public void withoutSmsTheTypedCodeIsVerified() throws Exception {
        consent();
        // With this manufacturer set, the library shows the code screen instead of waiting for the
        // SMS.
        ShadowBuild.setManufacturer("Xiaomi");
        AuthActivity auth = start(appIntent());
        Dialog enter = dialog(auth, "enter_code");
        ((EditText) enter.findViewById(R.id.input_field)).setText("123"); // a code has 4 to 6 digits
        assertFalse(enter.findViewById(R.id.enter_btn).isEnabled());
        // A wrong code brings a new code dialog rather than finishing the activity.
        type(enter, "0000");
        // The check compares against enter because only a different dialog instance shows the
        // screen was shown again.
        AppDriver.waitUntil("the code screen again", () -> shown(auth, "enter_code") != null && shown(auth, "enter_code") != enter);
        assertFalse(auth.isFinishing());
        type(dialog(auth, "enter_code"), code(IMSI));
        assertTrue(result(auth).getBooleanExtra("auth_result", false));
    }

    @Test
    public void aTokenOfTodayPassesAnOlderOneIsCheckedARefusedOneIsCleared() throws Exception {
        consent();
        PrefsHelper prefs = new PrefsHelper(app, PREFS);
        prefs.saveToken("today");
        prefs.saveLastGetTokenDate(System.currentTimeMillis());
        // A token dated today is accepted with no request to the server at all.
        assertTrue(result(start(appIntent())).getBooleanExtra("auth_result", false));
        assertEquals(0, count("/authlib/"));

        // A token the server issued, but two days old, is checked once with GET /authlib/token,
        // and its date is renewed to within the last day.
        prefs.saveToken(server.issueToken(IMSI));
        prefs.saveLastGetTokenDate(System.currentTimeMillis() - 2 * DAY);
        assertTrue(result(start(appIntent())).getBooleanExtra("auth_result", false));
        assertEquals(1, count("GET /authlib/token"));
        assertTrue(prefs.getLastGetTokenDate() > System.currentTimeMillis() - DAY);

        // A token the server does not accept is removed from the preferences. An info dialog
        // follows, and its OK button finishes with ERROR_CODE 1700.
        prefs.saveToken("refused");
        prefs.saveLastGetTokenDate(System.currentTimeMillis() - 2 * DAY);
        AuthActivity auth = start(appIntent());
        Dialog info = dialog(auth, "info");
        assertNull(prefs.getToken());
        assertEquals(auth.getString(R.string.error_unknown), ((TextView) info.findViewById(R.id.txt)).getText().toString());
        click(info, R.id.ok_btn);
        assertEquals(1700, result(auth).getIntExtra("ERROR_CODE", -1));

        prefs.saveToken("refused without a number");
        // A refusal with error_code 0 gives the unknown-error text and ERROR_CODE 0.
        server.override("/authlib/token", 200, "{\"success\":false,\"error_code\":0}");
        assertInfo(start(appIntent()), R.string.error_unknown, 0);
    }

    @Test
    public void serverErrorsShowTheirTextOrTheNumberScreen() throws Exception {
        consent();
        server.override("/authlib/register", 200, "{\"success\":false,\"error_code\":1000}");
        assertInfo(start(appIntent()), R.string.error_user_not_found, 200); // authorize: unknown id
        server.override("/authlib/register", 200, "{\"success\":false,\"error_code\":600}");
        assertInfo(start(appIntent()), R.string.error_not_beeline_user, 600);

        // For each of these codes the library makes exactly one registration call, then asks for
        // the number and stays open.
        for (int code : new int[]{500, 1800, 2000}) {
            server.override("/authlib/register", 200, "{\"success\":false,\"error_code\":" + code + "}");
            int before = count("POST /authlib/register");
            AuthActivity auth = start(appIntent());
            dialog(auth, "enter_msisdn");
            assertEquals(1, count("POST /authlib/register") - before);
            assertFalse(auth.isFinishing());
        }
        server.override("/authlib/register", 200, "{\"success\":false,\"error_code\":0}"); // a refusal without a number
        assertInfo(start(appIntent()), R.string.error_unknown, 0);
        // The register override still answers 1000, so the authorize refusal is what this launch
        // reaches.
        server.override("/authlib/register", 200, "{\"success\":false,\"error_code\":1000}");
        server.override("/authlib/authorize", 200, "{\"success\":false,\"error_code\":0}");
        assertInfo(start(appIntent()), R.string.error_unknown, 0);
    }

    @Test
    public void aRefusedCodeWithoutAnErrorNumberAsksForTheCodeAgain() throws Exception {
        consent();
        // A refused verification with error_code 0 brings back the code screen instead of an info
        // dialog.
        server.override("/authlib/verify", 200, "{\"success\":false,\"error_code\":0}");
        AuthActivity auth = start(appIntent());
        sms("Код: " + code(IMSI));
        dialog(auth, "enter_code");
    }

    @Test
    public void anErrorStatusWithoutABodyAsksForTheNumber() throws Exception {
        consent();
        // A 503 with an empty body leads to the number screen, as the error codes 500, 1800 and
        // 2000 do.
        server.override("/authlib/register", 503, "");
        dialog(start(appIntent()), "enter_msisdn");
    }

    @Test
    public void aSecondRegistrationAfterTheSmsWaitsForTheSmsAgain() throws Exception {
        // AuthHelper is used directly, without the activity, posting to the main looper. The test
        // has no assertion: it passes when neither the waits nor the helper's calls throw.
        AuthHelper helper = new AuthHelper(new Handler(Looper.getMainLooper()), app);
        helper.init(PREFS, "id", "secret");
        helper.setMsisdn("79031234567");
        // sms() waits for a registered SmsReceiver, and code() waits until the server holds a code
        // for the number, so this line also waits on setMsisdn's effects.
        sms("Код: " + code("79031234567"));
        helper.setSmsReceived(); // as the library does when the SMS comes
        helper.register(AuthHelper.METHOD_MSISDN); // the number is known: it is authorized and waits again
        helper.setSmsReceived();
    }

    @Test
    public void subscriptionTasksReportTheServersState() throws Exception {
        consent();
        PrefsHelper prefs = new PrefsHelper(app, PREFS);
        // A token the server issued, dated today, lets each task go straight to the subscription
        // requests.
        prefs.saveToken(server.issueToken(IMSI));
        prefs.saveLastGetTokenDate(System.currentTimeMillis());

        assertEquals(6501, result(start(task(8902))).getIntExtra("subscription_status", -1));
        // A refused subscription carries the server's message and leaves wasSubscribed false.
        Intent refused = result(start(task(8901)));
        assertEquals(AuthActivity.RESULT_ERROR, refused.getIntExtra("subscription", -1));
        assertEquals("Insufficient funds", refused.getStringExtra("message"));
        assertFalse(prefs.wasSubscribed());

        // Marking the IMSI subscribed on the server changes what the next four tasks report.
        server.subscribe(IMSI);
        assertEquals(6503, result(start(task(8902))).getIntExtra("subscription_status", -1));
        assertEquals(AuthActivity.RESULT_OK, result(start(task(8901))).getIntExtra("subscription", -1));
        assertTrue(prefs.wasSubscribed());
        assertEquals(AuthActivity.RESULT_OK, result(start(task(8903))).getIntExtra("unsubscription", -1));
        assertFalse(prefs.wasSubscribed());
        // A second unsubscription is refused, and the status returns to 6501.
        assertEquals(AuthActivity.RESULT_ERROR, result(start(task(8903))).getIntExtra("unsubscription", -1));
        assertEquals(6501, result(start(task(8902))).getIntExtra("subscription_status", -1));
    }

    @Test
    public void withoutInternetTheStoredStatusAndTrustedPeriodDecide() throws Exception {
        PrefsHelper prefs = new PrefsHelper(app, PREFS);
        // Consent is never given here, and no status is stored, so this launch reports 6500 with
        // the network still present.
        assertEquals(6500, result(start(task(8902).putExtra("force_check_status", false))).getIntExtra("subscription_status", -1));
        // With no active network the stored subscription and its check date decide.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(6500, result(start(task(8902))).getIntExtra("subscription_status", -1));
        prefs.saveSubscribed(true);
        // Four days since the last check still trusts the stored subscription (6507), while five
        // days back gives 6500. The trusted period therefore ends between the two.
        prefs.saveLastCheckStatusDate(System.currentTimeMillis() - 4 * DAY);
        assertEquals(6507, result(start(task(8902))).getIntExtra("subscription_status", -1));
        prefs.saveLastCheckStatusDate(System.currentTimeMillis() - 5 * DAY);
        assertEquals(6500, result(start(task(8902))).getIntExtra("subscription_status", -1));
        // No launch in this test reaches the server, not even the first one with the network
        // present.
        assertEquals(0, count("/authlib/"));
    }

    @Test
    public void wifiDroppingWhileTheLibraryRunsStopsItsStatistics() throws Exception {
        // The trackers' event lists are static, so they are cleared to count only this test's
        // events.
        FlurryTracker.events.clear();
        GaTracker.events.clear();
        // Wi-Fi is reported connected before the library starts, so the later broadcast is a drop.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        AuthActivity auth = start(appIntent());
        // the manifest's receiver hears it (the host here does not register manifest receivers from the binary
        // resources, so it is called as the system would call it)
        new WiFiBroadcastReceiver().onReceive(app, new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra("connected", false));
        click(dialog(auth, "permission"), R.id.button1);
        result(auth);
        // After the drop and a refused consent, neither tracker has recorded any event.
        assertEquals(0, FlurryTracker.events.size() + GaTracker.events.size());
    }

    // ---- helpers

    /** The intent the app starts the library with (PurchaseHelper.auth), its results heard by the app's listener. */
    private Intent appIntent() {
        // A new host per call; setup() takes it to the resumed state so that PurchaseHelper.auth
        // can start an activity for result.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PurchaseHelper.auth(host, (data, code) -> {
            heard.add(data);
            heardCode = code;
        });
        // Robolectric records the started activity instead of launching it, so its intent and
        // request code are read back from the shadow.
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        requestCode = next.requestCode;
        return next.intent;
    }

    private Intent task(int type) {
        // Both numbers are set so one intent serves the subscribe, status and unsubscribe task
        // types alike.
        return appIntent().putExtra("task_type", type).putExtra("beenumber_to_subscribe", "0611")
                .putExtra("beenumber_to_unsubscribe", "0611");
    }

    private AuthActivity start(Intent intent) {
        // setup() runs the activity through create to resume, so its first dialog or request is
        // already under way on return.
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private void consent() {
        // Storing the agreement skips the permission dialog on every later launch in the test.
        new PrefsHelper(app, PREFS).saveUserAgreedAgreement(true);
    }

    private Intent result(AuthActivity auth) throws Exception {
        AppDriver.waitUntil("the library's result", auth::isFinishing);
        // Error outcomes also finish with RESULT_OK; their ERROR_CODE travels in the result
        // intent.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        return shadowOf(auth).getResultIntent();
    }

    private static Dialog shown(AuthActivity auth, String tag) {
        // Pending transactions are run first so that a dialog committed since the last poll is
        // found by its tag.
        auth.getSupportFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) auth.getSupportFragmentManager().findFragmentByTag(tag);
        // Null covers no fragment, a fragment whose dialog is not created yet, and a dismissed
        // dialog, so callers poll until a showing dialog exists.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }

    private static Dialog dialog(AuthActivity auth, String tag) throws Exception {
        AppDriver.waitUntil(tag, () -> shown(auth, tag) != null);
        return shown(auth, tag);
    }

    private static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        AppDriver.waitUntil("the click", () -> true);
    }

    private static void type(Dialog dialog, String code) throws Exception {
        ((EditText) dialog.findViewById(R.id.input_field)).setText(code);
        click(dialog, R.id.enter_btn);
    }

    private String code(String id) throws Exception {
        // The code exists only once the library's registration has reached the server.
        AppDriver.waitUntil("the SMS code for " + id, () -> server.smsCode(id) != null);
        return server.smsCode(id);
    }

    private int count(String request) {
        int n = 0;
        for (String r : server.requests()) {
            // A substring match: "/authlib/" counts every library request, while "POST
            // /authlib/register" counts only registrations.
            n += r.contains(request) ? 1 : 0;
        }
        return n;
    }

    /** An SMS as the phone delivers it: a 3GPP SMS-DELIVER PDU (UCS-2 text) in an SMS_RECEIVED broadcast. */
    private void sms(String text) throws Exception {
        // A broadcast sent before the receiver is registered reaches no one, so the send waits for
        // one.
        AppDriver.waitUntil("the SMS receiver", () -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof SmsReceiver));
        // UTF-16BE takes two bytes per character here, so the body length is twice the text
        // length.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The header's last byte is the body length in bytes, which must stay under 256, so a text
        // may have at most 127 characters.
        pdu.write(new byte[]{0, 4, 4, (byte) 0x81, 0x06, 0x11, 0, 8, 0x62, 0x21, 0x01, 0x02, 0, 0, 0, (byte) body.length});
        pdu.write(body);
        // The "format" extra tells the receiver to parse the PDU as 3GPP.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    /**
     * The info dialog must show the given string. Its OK button then finishes with the given
     * ERROR_CODE.
     */
    private void assertInfo(AuthActivity auth, int text, int code) throws Exception {
        Dialog info = dialog(auth, "info");
        assertEquals(auth.getString(text), ((TextView) info.findViewById(R.id.txt)).getText().toString());
        click(info, R.id.ok_btn);
        assertEquals(code, result(auth).getIntExtra("ERROR_CODE", -1));
    }
}
