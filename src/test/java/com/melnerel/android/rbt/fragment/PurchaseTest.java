/*
 * Robolectric tests of the purchase dialog that opens from the catalogue's first melody, m1. They
 * cover permission requests, authorization through PurchaseDriver.runAuth, the toast or purchased
 * state each purchase return code leads to, tracker events, and the operator and SIM checks made
 * when the dialog opens. Each test gets a fresh server from start. openDialog sets the operator
 * and the permission grants before the activity launches. tapBuy and awaitButtonsBack bracket a
 * purchase attempt, where a failed attempt ends with the primary button enabled again with its
 * try_it text, a toast, and the purchased label invisible.
 */
package com.melnerel.android.rbt.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.PurchaseDriver;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.authlib.oper.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import unnamed.FlurryTracker;
import unnamed.GaTracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * ADD is the purchase endpoint's path, which tests override to force a return code.
     */
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE, READ_SMS = Manifest.permission.READ_SMS,
            RECEIVE_SMS = Manifest.permission.RECEIVE_SMS, ADD = "/android/2.0/rbt/prc-subscr-melody-add";

    private StandInServer server;
    private FragmentActivity activity;
    private Dialog dialog;

    @Before
    public void start() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void stop() {
        AppDriver.stopServer(server);
    }

    // the catalogue's first melody tapped: its purchase dialog
    private void openDialog(String operator, boolean granted) throws Exception {
        // The device must be set before launch, because the dialog reads the operator when it
        // opens, as offTheOperatorsNetworkTheDialogOnlySaysSo shows.
        PurchaseDriver.device(operator, granted);
        activity = (FragmentActivity) AppDriver.launch().get();
        dialog = PurchaseDriver.openPurchase(activity);
    }

    private TextView view(int id) {
        return (TextView) dialog.findViewById(id);
    }

    private void tapBuy() throws Exception {
        view(R.id.primary_button).performClick();
        // The condition holds at once; the call lets the wait helper run once for the button's
        // animation before the test goes on.
        AppDriver.waitUntil("the button's animation", () -> true);
    }

    private void answer(boolean granted, int requestCode, String... permissions) {
        // The request code and the permission list, in order, must both match before every
        // requested permission is granted or refused together.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        PurchaseDriver.answerPermissions(activity, granted);
    }

    private void awaitButtonsBack(int toast) throws Exception {
        // Both the enabled state and the try_it text are required, since the button is only back
        // in its idle state once both hold.
        AppDriver.waitUntil("the buttons back", () -> view(R.id.primary_button).isEnabled()
                && activity.getString(R.string.try_it).contentEquals(view(R.id.primary_button).getText()));
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(R.id.purchase_purchased_label).getVisibility());
    }

    @Test
    public void buyAsksPermissionsAuthorizesAndBuysOnceTheAccountIsFunded() throws Exception {
        openDialog("25099", false);
        assertEquals("15 руб. / 30 дней", view(R.id.tv_purchase_info).getText().toString());
        tapBuy();
        // With no permission granted, all three are asked for together under request code 11.
        answer(true, 11, PHONE, READ_SMS, RECEIVE_SMS);
        PurchaseDriver.runAuth(activity, server);
        assertNotNull(new PrefsHelper(activity, "rbt.2").getToken());
        awaitButtonsBack(R.string.error_message_insufficient_funds_for_purchase); // 190: the balance is too low
        // Setup gave this subscriber no money, so the first attempt fails and the balance stays at
        // 0.
        assertEquals(0, server.balance(PurchaseDriver.IMSI));

        server.fund(PurchaseDriver.IMSI, 40);
        tapBuy();
        PurchaseDriver.runAuth(activity, server);
        AppDriver.waitUntil("the melody bought", () -> view(R.id.purchase_purchased_label).isShown()
                && !PurchasedMelodiesManager.instance().isLoadingData());
        // With 40 funded, a balance of 25 means the purchase charged 15, the price shown in the
        // info text.
        assertEquals(25, server.balance(PurchaseDriver.IMSI));
        assertNotNull(PurchasedMelodiesManager.instance().getMelodyById("m1"));
        assertTrue(view(R.id.secondary_button).isShown());

        view(R.id.primary_button).performClick(); // set for everyone
        AppDriver.waitUntil("the default melody set", () -> "m1".equals(PurchasedMelodiesManager.instance().getDefaultMelodyId()));
        assertTrue(server.requests().get(server.requests().size() - 1).contains("defaultmelody-edit"));
        // Setting the default melody closes the purchase dialog.
        assertNull(PurchaseDriver.fragment(activity, "purchase"));
    }

    @Test
    public void onWifiOnlyTheEventsOfTheAppAndOfTheAuthLibraryItStartsReachTheTrackers() throws Exception {
        // The test runs twice, first with Wi-Fi connected and then disconnected, comparing the
        // tracker events of each run with that state.
        for (boolean wifi : new boolean[]{true, false}) {
            FlurryTracker.events.clear();
            GaTracker.events.clear();
            // Clearing the auth info forces a new authorization in each run, so the auth library's
            // verification event can appear again.
            new PrefsHelper(RuntimeEnvironment.getApplication(), "rbt.2").clearAuthInfo(true);
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                    ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                            : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
            openDialog("25099", true);
            String preview = ((PurchaseDialogFragment) PurchaseDriver.fragment(activity, "purchase")).item.musicUrl;
            // Registering a 30000 ms media entry for the preview url lets the shadow media player
            // play it when btnPlay is tapped.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(30000, 0));
            dialog.findViewById(R.id.btnPlay).performClick();
            tapBuy();
            PurchaseDriver.runAuth(activity, server);
            awaitButtonsBack(R.string.error_message_insufficient_funds_for_purchase);
            dialog.findViewById(R.id.btnClose).performClick(); // closing the dialog stops its preview
            AppDriver.waitUntil("the dialog closed", () -> PurchaseDriver.fragment(activity, "purchase") == null);
            // Finishing the activity lets the next run launch a fresh one.
            activity.finish();
            for (List<String> events : Arrays.asList(FlurryTracker.events, GaTracker.events)) {
                // the app's preview, the auth library's verification, then the app's purchase answer
                assertEquals(events.toString(), wifi, events.size() > 0 && events.get(0).startsWith("Прослушивание")
                        && events.toString().contains("Auth. Верификация") && events.get(events.size() - 1).startsWith("Покупка {Результат=190"));
            }
        }
    }

    @Test
    public void smsPermissionsAreAskedForUntilBothAreGrantedOrRefused() throws Exception {
        openDialog("25099", false);
        // With READ_SMS still missing, both SMS permissions are asked for under request code 10,
        // without the phone permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE, RECEIVE_SMS);
        tapBuy();
        answer(false, 10, READ_SMS, RECEIVE_SMS);
        assertEquals(activity.getString(R.string.msg_sms_permission_denied), ShadowToast.getTextOfLatestToast());
        // Refusing only the SMS permissions shows a toast but still lets authorization run, ending
        // in the low balance result.
        PurchaseDriver.runAuth(activity, server);
        awaitButtonsBack(R.string.error_message_insufficient_funds_for_purchase);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE);
        tapBuy();
        answer(false, 11, PHONE, READ_SMS, RECEIVE_SMS);
        // Once the phone permission is also refused, no authorization starts and the purchase ends
        // with the permissions toast.
        assertNull(PurchaseDriver.nextAuth(activity));
        awaitButtonsBack(R.string.msg_permissions_denied);
    }

    @Test
    public void theCodesOfThePurchaseTakeTheirPaths() throws Exception {
        PurchaseDriver.authorizedEarlier(server);
        openDialog("25099", true);
        // Each code is paired by index with the toast below: 108 with already purchased, 1001 with
        // prolongation, 199 with the general error, and null with the general error.
        String[] codes = {"108", "1001", "199", null};
        int[] toasts = {R.string.error_message_melody_already_purchased, R.string.error_message_prolongation,
                R.string.error_message_purchase, R.string.error_message_purchase};
        for (int i = 0; i < codes.length; i++) {
            // A null code writes the literal null into the body and is sent with HTTP 500, so it
            // tests a failed response.
            server.override(ADD, codes[i] == null ? 500 : 200, "{\"success\":true,\"data\":{\"data\":{\"return_code\":" + codes[i] + "}}}");
            tapBuy();
            PurchaseDriver.runAuth(activity, server);
            awaitButtonsBack(toasts[i]);
        }
        // Code 102 both marks the melody as purchased and shows the already purchased toast.
        server.override(ADD, 200, "{\"success\":true,\"data\":{\"data\":{\"return_code\":102}}}");
        tapBuy();
        PurchaseDriver.runAuth(activity, server);
        AppDriver.waitUntil("the melody shown as bought", () -> view(R.id.purchase_purchased_label).isShown());
        assertEquals(activity.getString(R.string.error_message_melody_already_purchased), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offTheOperatorsNetworkTheDialogOnlySaysSo() throws Exception {
        openDialog("25001", true);
        // For operator 25001 the info text is replaced by msg_bln_only and the payment message is
        // hidden.
        assertEquals(activity.getString(R.string.msg_bln_only), view(R.id.tv_purchase_info).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.msg_payment).getVisibility());
    }

    @Test
    public void aTokenSavedForAnotherSimIsClearedWhenTheDialogOpens() throws Exception {
        PurchaseDriver.authorizedEarlier(server);
        // The authorization saved just before is replaced with parameters for a different SIM
        // identifier, and opening the dialog is expected to drop its token.
        new PrefsHelper(RuntimeEnvironment.getApplication(), "rbt.2").saveAuthParams(85400, "250990000000001");
        openDialog("25099", true);
        assertNull(new PrefsHelper(activity, "rbt.2").getToken());
    }
}
