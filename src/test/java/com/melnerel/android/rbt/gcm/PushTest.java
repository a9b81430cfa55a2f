/*
 * Exercises the app's push handling from message to screen. Messages go straight to
 * MessageListenerService as intent extras, and the resulting notification, id 2007, is read from
 * the shadow NotificationManager. Its pending intents are then fired to check what MainActivity
 * receives and which requests reach the test server. Registration tests run the
 * RegisterIdIntentService that the app starts and read the forms the server recorded. setUp gives
 * every test the same phone identity and operator, and clears the GcmPubSub topic set so a
 * subscription left by an earlier test cannot satisfy a later check.
 */
package com.melnerel.android.rbt.gcm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.activity.MainActivity;
import com.melnerel.android.rbt.fragment.PushMessageDialogFragment;
import com.melnerel.android.rbt.services.GCMInstanceIDListenerService;
import com.melnerel.android.rbt.services.MessageListenerService;
import com.melnerel.android.rbt.services.RegisterIdIntentService;
import com.melnerel.authintlib.AuthActivity;
import com.melnerel.authlib.oper.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (text and melody) and the registration for push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * These values come back in the registration form checks, and IMSI also keys the auth token
     * issued in the purchase test.
     */
    private static final String IMSI = "250991234567890", MSISDN = "79031234567", DEVICE_ID = "356938035643809";
    private static final String PUSH_URL = "https://dev-gf15.ringback.example/EventAPI/json?collection=push&id=56d418b2e4b09c6a5cc2cf29";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setNetworkOperator("25099");
        phone.setSubscriberId(IMSI);
        phone.setLine1Number(MSISDN);
        phone.setDeviceId(DEVICE_ID);
        GcmPubSub.getInstance(app).topics.clear();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer(server);
    }

    /**
     * data is read as key, value pairs and needs an even count: deliver("text", "a", "type",
     * "url") puts text=a and type=url, while an odd count fails on the last key.
     */
    private void deliver(String... data) {
        // The sender is the global topic, the same one the registration test expects the app to
        // subscribe to.
        Intent intent = new Intent(app, MessageListenerService.class).putExtra("from", "/topics/global");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // Creates the service and hands it the intent through one startCommand call.
        Robolectric.buildService(MessageListenerService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification() {
        // Null until the app posts a notification with id 2007; the waits below poll this.
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2007);
    }

    private Notification melodyNotification() throws Exception {
        // The url extra carries each slash escaped as \/ and the wait still expects a
        // notification, while the refusal tests send the URL unescaped.
        deliver("text", "Ария вместо гудков", "type", "url", "url", PUSH_URL.replace("/", "\\/"));
        AppDriver.waitUntil("the melody notification", () -> notification() != null);
        return notification();
    }

    /** Opens a notification action as the user's tap does; answers the activity intent it starts. */
    private Intent tap(PendingIntent action) throws Exception {
        action.send();
        // getNextStartedActivity removes the intent from the application's queue of started
        // activities, so each tap reads only the intent its own action started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void textPushShowsNotificationWhoseActionsOpenMainActivity() throws Exception {
        deliver("text", "Новые мелодии недели");

        Notification shown = notification();
        assertEquals("Новые мелодии недели", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the content ("open") and "purchase" both start MainActivity
        assertNull(tap(shown.contentIntent).getStringExtra(RegistrationIdManager.EXTRA_MELODY_ITEM_JSON));
        tap(shown.actions[1].actionIntent);
    }

    @Test
    public void urlPushShowsMelodyNotificationThatOpensTheMelodyCard() throws Exception {
        Notification shown = melodyNotification();
        assertEquals("Ария вместо гудков", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.push_notification_open_action), shown.actions[0].title.toString());
        assertEquals(app.getString(R.string.push_notification_purchase_action), shown.actions[1].title.toString());
        // The purchase action's saved intent carries ACTION_PURCHASE, unlike the content intent,
        // whose ACTION_OPEN is checked below.
        assertEquals(NotificationManager.ACTION_PURCHASE, shadowOf(shown.actions[1].actionIntent).getSavedIntent().getAction());
        // Showing the melody notification has already fetched item m17 from the server.
        assertTrue(server.requests().contains("GET /android/rbt/item/m17"));

        Intent open = tap(shown.contentIntent);
        assertEquals(NotificationManager.ACTION_OPEN, open.getAction());
        // The open intent goes to a newly built MainActivity, which shows the melody card under
        // the tag "push_message".
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        AppDriver.waitUntil("the melody card", () -> main.getSupportFragmentManager().findFragmentByTag("push_message") != null);
        DialogFragment card = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("push_message");
        assertTrue(card instanceof PushMessageDialogFragment);
        assertEquals("Возьми моё сердце", ((TextView) card.getDialog().findViewById(R.id.tv_song_title)).getText().toString());
        // Opening the card must not buy the melody: no purchase request was sent.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("prc-subscr-melody-add")));
    }

    @Test
    public void purchaseActionBuysTheMelodyOnTheOperatorsNetwork() throws Exception {
        // Granted before the launch, since the purchase below passes through AuthActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        // the device authorized earlier: the auth library holds a token
        PrefsHelper authPrefs = new PrefsHelper(app, "rbt.2");
        authPrefs.saveToken(server.issueToken(IMSI));
        authPrefs.saveUserAgreedAgreement(true);
        ActivityController<? extends Activity> main = AppDriver.launch();

        Notification shown = melodyNotification();
        // The app is already running when the purchase action is tapped, so its intent reaches the
        // live activity through newIntent rather than a new launch.
        main.newIntent(tap(shown.actions[1].actionIntent));

        // the card starts the operator's authorization at once; it answers from the stored token
        Intent[] auth = new Intent[1];
        // Each getNextStartedActivity call removes one intent, so the lambda keeps the first
        // AuthActivity intent it meets and lets later ones pass. The one-element array lets the
        // lambda store it, since a lambda cannot assign a local variable.
        AppDriver.waitUntil("the authorization", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            auth[0] = next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName()) ? next : auth[0];
            return auth[0] != null;
        });
        // AuthActivity runs on its own; once it finishes, its result code and data go to the main
        // activity as the answer to the intent it started.
        Activity authActivity = Robolectric.buildActivity(AuthActivity.class, auth[0]).setup().get();
        AppDriver.waitUntil("the authorization's end", authActivity::isFinishing);
        shadowOf(main.get()).receiveResult(auth[0], shadowOf(authActivity).getResultCode(), shadowOf(authActivity).getResultIntent());

        AppDriver.waitUntil("the purchase", () -> server.requests().stream().anyMatch(r -> r.startsWith("GET /android/2.0/rbt/prc-subscr-melody-add")
                && r.contains("melody_id=m17") && r.contains("param2=push_cf29")));
    }

    @Test
    public void pushWhoseJsonOrMelodyTheServerRefusesShowsNothing() throws Exception {
        // the push JSON answered with an error (though it names a melody), and a push of a melody the store lacks
        server.override("/EventAPI/json", 200, "{\"success\":false,\"message\":\"expired\",\"56d418b2e4b09c6a5cc2cf29\":{\"item_id\":\"m17\"}}");
        deliver("text", "устарело", "type", "url", "url", PUSH_URL);
        AppDriver.waitUntil("the refused push", () -> server.requests().stream().anyMatch(r -> r.startsWith("GET /EventAPI/json")));
        server.clearOverrides();
        // With normal answers restored, addPush registers the id "unknown-melody", so the second
        // push's JSON names item m999.
        server.addPush("unknown-melody", "{\"item_id\":\"m999\",\"param2\":\"x\"}");
        // Same URL with only the push id swapped.
        deliver("text", "нет мелодии", "type", "url", "url", PUSH_URL.replace("56d418b2e4b09c6a5cc2cf29", "unknown-melody"));
        AppDriver.waitUntil("the melody's answer", () -> server.requests().contains("GET /android/rbt/item/m999"));
        // Ten passes of an always-true wait, each followed by 50 ms of sleep, leave about half a
        // second in which a late notification would appear before the check.
        for (int i = 0; i < 10; i++) {
            AppDriver.waitUntil("a moment", () -> true);
            Thread.sleep(50);
        }
        assertNull(notification());
        // The refused JSON named m17, yet no request fetched it.
        assertTrue(server.requests().stream().noneMatch(r -> r.equals("GET /android/rbt/item/m17")));
    }

    @Test
    public void pushWhoseJsonAnswerIsEmptyOrNotJsonShowsNothing() throws Exception {
        // Each body comes with status 200, so the app gets a successful answer that is empty or
        // not JSON.
        for (String body : new String[] {"", "Bad Gateway"}) {
            server.override("/EventAPI/json", 200, body);
            deliver("text", "пусто", "type", "url", "url", PUSH_URL);
            for (int i = 0; i < 10; i++) {
                AppDriver.waitUntil("a moment", () -> true);
                Thread.sleep(50);
            }
        }
        // Exactly two JSON fetches, one per push, and neither leads to a notification.
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("GET /EventAPI/json")).count());
        assertNull(notification());
    }

    /** Runs the registration service that the app started, until it stops itself. */
    private void runRegistration() throws Exception {
        // Takes and removes the next started service intent from the application's queue, so each
        // call handles one start, and that start must be the registration service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RegisterIdIntentService.class.getName(), intent.getComponent().getClassName());
        RegisterIdIntentService service = Robolectric.buildService(RegisterIdIntentService.class, intent).create().startCommand(0, 1).get();
        // Waits until the service has called stopSelf.
        AppDriver.waitUntil("the registration service's end", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void appStartRegistersForPushAndTokenRefreshRegistersAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppDriver.launch();
        runRegistration();
        AppDriver.waitUntil("the registration", () -> server.registrations().size() == 1);

        Map<String, String> form = server.registrations().get(0);
        // The token sent must match the one InstanceID gives here.
        String token = InstanceID.getInstance(app).getToken(null, null, null);
        assertEquals(token, form.get("reg_id"));
        assertEquals("rbt", form.get("app_name"));
        assertEquals("android", form.get("os"));
        assertEquals(IMSI, form.get("imsi"));
        assertEquals(MSISDN, form.get("msisdn"));
        assertEquals(DEVICE_ID, form.get("device_id"));
        // timezone must be an integer, possibly negative; registration_date must have a four-digit
        // year, milliseconds and a trailing Z.
        assertTrue(form.get("timezone").matches("-?\\d+"));
        assertTrue(form.get("registration_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // The app also subscribes to the topic that deliver sends from.
        assertTrue(GcmPubSub.getInstance(app).topics.contains("/topics/global"));

        // Running GCMInstanceIDListenerService starts the registration service again, and that run
        // sends a second form with the same token.
        Robolectric.buildService(GCMInstanceIDListenerService.class).create().startCommand(0, 1);
        runRegistration();
        AppDriver.waitUntil("the second registration", () -> server.registrations().size() == 2);
        assertEquals(token, server.registrations().get(1).get("reg_id"));
    }

    @Test
    public void withoutPhoneStateNothingIsSentUntilALaterStartHasIt() throws Exception {
        // Without READ_PHONE_STATE the first start still runs the registration service, but the
        // count check below shows that nothing reached the server from it.
        AppDriver.launch();
        runRegistration();
        // firstStart uses the same layout as registration_date, so the two compare as strings:
        // fixed widths and one time zone make string order match time order. The 20 ms sleep puts
        // the second launch after firstStart.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String firstStart = utc.format(System.currentTimeMillis());
        Thread.sleep(20);

        // a later start of the app: the stored token is sent without a new registration
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppDriver.launch();
        // No second registration service start is queued for this launch.
        assertNull(shadowOf(app).getNextStartedService());
        AppDriver.waitUntil("the registration", () -> server.registrations().size() > 0);
        assertEquals(1, server.registrations().size());
        assertEquals(InstanceID.getInstance(app).getToken(null, null, null), server.registrations().get(0).get("reg_id"));
        // the registration date is the app's first start
        assertTrue(server.registrations().get(0).get("registration_date").compareTo(firstStart) <= 0);
    }
}
