/*
 * Drives the account screen against a local server, with a device on operator "25099" whose phone
 * and SMS permissions are granted before each test. Each test sets up the server-side account
 * state first: none, a token from earlier, a subscription, or bought melodies. It then opens the
 * account screen from the main activity through PurchaseDriver. The account field holds the screen
 * being checked, and awaitText and row search its window.
 */
package com.melnerel.android.rbt.activity;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.PurchaseDriver;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.fragment.MelodyParametersDialogFragment;
import com.melnerel.android.rbt.fragment.PurchasedMelodiesListFragment;
import com.melnerel.authlib.oper.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.srain.cube.views.ptr.PtrFrameLayout;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserAccountActivityTest {

    /**
     * Started fresh for each test, so tokens, subscriptions and melodies do not carry over between
     * tests.
     */
    private StandInServer server;
    /**
     * Replaced whenever a test opens the account screen again; the helpers always read the current
     * one.
     */
    private FragmentActivity account;

    @Before
    public void start() throws Exception {
        server = AppDriver.startServer();
        PurchaseDriver.device("25099", true);
    }

    @After
    public void stop() {
        AppDriver.stopServer(server);
    }

    /**
     * Polls the whole window until a shown TextView has exactly this text, then looks it up again,
     * because the lambda cannot hand back what it found.
     */
    private TextView awaitText(String text) throws Exception {
        AppDriver.waitUntil(text, () -> AppDriver.findText(account.getWindow().getDecorView(), text) != null);
        return AppDriver.findText(account.getWindow().getDecorView(), text);
    }

    // the list position of the row showing this text
    private int row(String text) throws Exception {
        View view = awaitText(text);
        // The found TextView sits inside the row layout, so the loop climbs to the ListView's
        // direct child, which is what getPositionForView takes. It throws if no ListView is above
        // the text.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return ((ListView) view.getParent()).getPositionForView(view);
    }

    /**
     * Starts with no token at all. The authorize button starts the auth library, runAuth completes
     * agreement and SMS code, and afterwards a token is stored under the "rbt.2" prefs.
     */
    @Test
    public void notAuthorizedTheScreenAuthorizesAndTheAboutTabShowsThePriceFromTheStore() throws Exception {
        Activity main = AppDriver.launch().get();
        account = PurchaseDriver.openAccount(main);
        awaitText(account.getString(R.string.desc_not_authorized));
        awaitText(account.getString(R.string.btn_do_authorization)).performClick();
        PurchaseDriver.runAuth(account, server);
        assertNotNull(new PrefsHelper(account, "rbt.2").getToken());
        // A fresh authorization has no subscription on the server, so the screen shows the
        // no-subscription text.
        awaitText(account.getString(R.string.desc_no_active_subscription));

        // A second account activity is opened from the same main activity; its About tab is
        // checked.
        account = PurchaseDriver.openAccount(main);
        awaitText(account.getString(R.string.account_tab_about)).performClick();
        assertEquals("Версия 1.0", ((TextView) account.findViewById(R.id.lb_version_text)).getText().toString());
        assertTrue(((TextView) account.findViewById(R.id.lb_prices_info)).getText().toString().startsWith("Мелодия продлевается"));
        TextView toggle = (TextView) account.findViewById(R.id.lb_toggle_details);
        assertEquals("Подробнее о ценах →", toggle.getText().toString());
        // The details toggle switches its label after a tap, so both labels are checked around
        // performClick.
        toggle.performClick();
        assertEquals("Скрыть", toggle.getText().toString());
        account.findViewById(R.id.btn_rate_us_2).performClick();
        // The rate-us button must start a market intent for the app's own package.
        assertEquals("market://details?id=com.melnerel.android.rbt", shadowOf(account).getNextStartedActivity().getDataString());
        account.findViewById(R.id.lb_terms).performClick();
        assertEquals(UserAgreementActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A token stored earlier plus a server-side subscription skips authorization. With no melodies
     * bought, the screen offers the catalogue, and that button finishes the account activity.
     */
    @Test
    public void subscribedWithoutMelodiesTheScreenLeadsBackToTheCatalogue() throws Exception {
        PurchaseDriver.authorizedEarlier(server);
        server.subscribe(PurchaseDriver.IMSI);
        account = PurchaseDriver.openAccount(AppDriver.launch().get());
        awaitText(account.getString(R.string.desc_no_purchased_melodies));
        awaitText(account.getString(R.string.btn_go_to_catalogue)).performClick();
        assertTrue(account.isFinishing());
    }

    /**
     * The calls run in the order the store requires: subscribe, fund, add m1 and m2, then make m2
     * the default. The account screen is opened only afterwards, so its first load sees all of
     * this.
     */
    @Test
    public void theListShowsTheMelodiesSetAndNotSetReloadsAndOpensTheirSettings() throws Exception {
        String token = PurchaseDriver.authorizedEarlier(server);
        server.subscribe(PurchaseDriver.IMSI);
        server.fund(PurchaseDriver.IMSI, 55);
        PurchaseDriver.call(server, token, "prc-subscr-melody-add", "melody_id=m1");
        PurchaseDriver.call(server, token, "prc-subscr-melody-add", "melody_id=m2");
        PurchaseDriver.call(server, token, "prc-subscr-defaultmelody-edit", "melody_id=m2");
        account = PurchaseDriver.openAccount(AppDriver.launch().get());
        // row() returns list positions, so these comparisons pin the order: set header, one
        // melody, not-set header, the other melody.
        assertTrue(row(account.getString(R.string.home_melodies_header_message_set)) < row("Первая любовь"));
        assertTrue(row("Первая любовь") < row(account.getString(R.string.home_melodies_header_message_not_set)));
        assertTrue(row(account.getString(R.string.home_melodies_header_message_not_set)) < row("Любовь на расстоянии"));

        // A melody added on the server after the screen has loaded appears only after a refresh.
        PurchaseDriver.call(server, token, "prc-subscr-melody-add", "melody_id=m4");
        PurchasedMelodiesListFragment list = (PurchasedMelodiesListFragment) account.getSupportFragmentManager().findFragmentById(R.id.account_melodies);
        PtrFrameLayout pull = (PtrFrameLayout) account.findViewById(R.id.pull_to_refresh);
        // The layout calls checkCanDoRefresh before starting a pull; here it must allow one with
        // the list at the top.
        assertTrue(list.checkCanDoRefresh(pull, null, null));
        list.onRefreshBegin(pull); // what the layout calls when the list is pulled down
        awaitText("Танцуй до утра");

        PurchaseDriver.tapRow(account, "Первая любовь");
        // The settings dialog is tagged "melody_settings" in the account's fragment manager. Its
        // song name fills in later, hence the second wait.
        AppDriver.waitUntil("the settings", () -> account.getSupportFragmentManager().findFragmentByTag("melody_settings") != null);
        MelodyParametersDialogFragment settings = (MelodyParametersDialogFragment) account.getSupportFragmentManager().findFragmentByTag("melody_settings");
        AppDriver.waitUntil("the settings' melody", () -> "Первая любовь".contentEquals(((TextView) settings.getDialog().findViewById(R.id.song_name)).getText()));
    }
}
