/*
 * Robolectric tests of the melody settings dialog against a local test server that start launches
 * and stop shuts down after each test. Each test gets melody m1 bought, either through the
 * purchase dialog or by a direct call with the saved token. It then taps the dialog's switch and
 * buttons and checks both the requests the server received and the state kept by the
 * PurchasedMelodiesManager singleton. The nested Contacts provider is registered under the
 * contacts authority, so pick can insert a row and return its uri to the activity as the picker's
 * result. The wait helpers poll the manager's loading flag, so assertions after a tap see the
 * server's answer already applied.
 */
package com.melnerel.android.rbt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Switch;

import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.PurchaseDriver;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MelodySettingsTest {

    /** The device's contacts: the rows the test inserts, read back by their uri. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows in insertion order; a row's id is its index plus one.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add, so the first contact gets uri .../1, which
            // query maps back to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored and the row is found by the uri's
            // trailing id alone; an id past the inserted rows throws here.
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            // The cursor carries exactly one row, holding the two columns the test inserts in
            // pick.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NORMALIZED_NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{row.get(Phone.NORMALIZED_NUMBER), row.get(Phone.DISPLAY_NAME)});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A successful HTTP answer carrying return code 100; the tests install it on one endpoint at a
     * time and then check that the app's state did not change.
     */
    private static final String REFUSED = "{\"success\":true,\"data\":{\"data\":{\"return_code\":100}}}";

    private StandInServer server;
    private String token;
    private FragmentActivity activity;
    private Dialog settings;

    @Before
    public void start() throws Exception {
        server = AppDriver.startServer();
        // The operator code and the permission grant are set before authorizing, as PurchaseTest's
        // openDialog does before launching.
        PurchaseDriver.device("25099", true);
        // The token lets the tests call account endpoints directly, setting up purchases and
        // contacts before any screen opens.
        token = PurchaseDriver.authorizedEarlier(server);
        // Inserts and queries on Phone.CONTENT_URI resolve to the Contacts class above, both from
        // pick and from the app reading the picked contact.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stop() {
        AppDriver.stopServer(server);
    }

    // the user picks this contact in the picker the settings started
    private void pick(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NORMALIZED_NUMBER, number);
        // The returned uri ends in the new row's id, which is what the app later queries through
        // the same provider.
        Uri contact = activity.getContentResolver().insert(Phone.CONTENT_URI, values);
        // The settings must already have started a pick activity; the assert checks that it was
        // ACTION_PICK and not some other request.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // Answering RESULT_OK with the contact's uri as data is what makes the app query the
        // provider and send the link request.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
    }

    private void awaitSettings() throws Exception {
        // Waiting for both the fragment under tag melody_settings and the end of loading means the
        // dialog already shows the melody's contacts and default state when it is captured.
        AppDriver.waitUntil("the melody settings", () -> activity.getSupportFragmentManager().findFragmentByTag("melody_settings") != null
                && !PurchasedMelodiesManager.instance().isLoadingData());
        // settings is replaced each time the dialog opens; contactRows and the tests read their
        // views from it.
        settings = ((MelodyParametersDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("melody_settings")).getDialog();
    }

    private void awaitAnswers() throws Exception {
        AppDriver.waitUntil("the account's answers", () -> !PurchasedMelodiesManager.instance().isLoadingData());
    }

    private String lastRequest() {
        // The newest request the server got, used to tell which endpoint the latest tap reached.
        return server.requests().get(server.requests().size() - 1);
    }

    private ViewGroup contactRows() {
        return (ViewGroup) settings.findViewById(R.id.contacts_list);
    }

    // the account screen of a subscriber who bought m1 earlier, with the melody's row tapped
    private void openFromAccountList() throws Exception {
        server.subscribe(PurchaseDriver.IMSI);
        // A balance of 15 covers the purchase below; PurchaseTest shows m1 priced at 15 and a
        // balance of 40 falling to 25.
        server.fund(PurchaseDriver.IMSI, 15);
        PurchaseDriver.call(server, token, "prc-subscr-melody-add", "melody_id=m1");
        activity = PurchaseDriver.openAccount(AppDriver.launch().get());
        // The row title shown for m1 in the account list.
        PurchaseDriver.tapRow(activity, "Любовь на расстоянии");
        awaitSettings();
    }

    @Test
    public void aContactPickedAfterThePurchaseIsLinkedAndRemovedAgain() throws Exception {
        server.fund(PurchaseDriver.IMSI, 15);
        activity = (FragmentActivity) AppDriver.launch().get();
        Dialog purchase = PurchaseDriver.openPurchase(activity);
        purchase.findViewById(R.id.primary_button).performClick();
        PurchaseDriver.runAuth(activity, server);
        // The secondary button appears once the purchase succeeds, and the loading check makes
        // sure m1 is already in the manager before its settings open.
        AppDriver.waitUntil("the melody bought", () -> purchase.findViewById(R.id.secondary_button).isShown()
                && !PurchasedMelodiesManager.instance().isLoadingData());

        purchase.findViewById(R.id.secondary_button).performClick(); // set for contacts: the settings open the picker
        awaitSettings();
        // The number is given with a leading plus, and the stored phoneNumber checked below is the
        // long 79161234567.
        pick("Мама", "+79161234567");
        awaitAnswers();
        assertTrue(server.requests().toString().contains("prc-subscr-a-number-melody-link"));
        assertEquals(1, contactRows().getChildCount());
        assertNotNull(AppDriver.findText(contactRows(), "Мама"));
        assertEquals(79161234567L, PurchasedMelodiesManager.instance().getMelodyById("m1").contacts.get(0).phoneNumber);

        contactRows().getChildAt(0).findViewById(R.id.remove_button).performClick();
        // The row is gone at once, before the server has answered; the check after awaitAnswers
        // shows it stays gone.
        assertEquals(0, contactRows().getChildCount());
        awaitAnswers();
        assertTrue(lastRequest().contains("prc-subscr-a-number-del"));
        assertTrue(PurchasedMelodiesManager.instance().getContacts().isEmpty());
        assertEquals(0, contactRows().getChildCount());
    }

    @Test
    public void fromTheAccountListTheDefaultSwitchSetsAndUnsetsAndTheMelodyIsDeleted() throws Exception {
        openFromAccountList();
        Switch defaultSwitch = (Switch) settings.findViewById(R.id.default_switch);
        assertFalse(defaultSwitch.isChecked());
        defaultSwitch.performClick();
        awaitAnswers();
        assertEquals("m1", PurchasedMelodiesManager.instance().getDefaultMelodyId());
        // While m1 is the default melody, the contacts button is hidden; unsetting the default
        // shows it again.
        assertFalse(settings.findViewById(R.id.contacts_btn).isShown());

        defaultSwitch.performClick();
        awaitAnswers();
        assertNull(PurchasedMelodiesManager.instance().getDefaultMelodyId());
        assertTrue(settings.findViewById(R.id.contacts_btn).isShown());
        // Unsetting sends the value day as the melody id rather than an empty id.
        assertTrue(lastRequest().contains("melody_id=day"));

        settings.findViewById(R.id.delete_btn).performClick();
        // The confirmation names the artist and the title of the melody.
        assertEquals("Удалить мелодию Звёздный путь - Любовь на расстоянии?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed deletion removes the settings fragment, which is waited for before the
        // manager is checked.
        AppDriver.waitUntil("the settings closed", () -> activity.getSupportFragmentManager().findFragmentByTag("melody_settings") == null);
        assertNull(PurchasedMelodiesManager.instance().getMelodyById("m1"));
        assertTrue(lastRequest().contains("prc-subscr-melody-del"));
    }

    @Test
    public void refusedContactChangesDoNotLeaveTheSettingsWaiting() throws Exception {
        // A contact linked to m1 before the account opens, so the settings start with one row.
        PurchaseDriver.call(server, token, "prc-subscr-a-number-add", "title=Papa&a_number=79160000001");
        PurchaseDriver.call(server, token, "prc-subscr-a-number-melody-link", "id=1&melody_id=m1");
        openFromAccountList();
        assertEquals(1, contactRows().getChildCount());

        server.override("/android/2.0/rbt/prc-subscr-a-number-del", 200, REFUSED);
        contactRows().getChildAt(0).findViewById(R.id.remove_button).performClick();
        awaitAnswers();
        // A refused deletion leaves the row in place.
        assertEquals(1, contactRows().getChildCount());

        server.override("/android/2.0/rbt/prc-subscr-a-number-melody-link", 200, REFUSED);
        settings.findViewById(R.id.add_contact_btn).performClick();
        pick("Мама", "79161234567");
        awaitAnswers();
        assertEquals(1, contactRows().getChildCount());
        // The contact add itself is not overridden, so the account holds two contacts, while the
        // refused link leaves m1 showing only one.
        assertEquals(2, PurchasedMelodiesManager.instance().getContacts().size());

        server.override("/android/2.0/rbt/prc-subscr-defaultmelody-edit", 200, REFUSED);
        settings.findViewById(R.id.default_switch).performClick();
        awaitAnswers();
        assertNull(PurchasedMelodiesManager.instance().getDefaultMelodyId());
        // A refused default change puts the switch back to unchecked and leaves no default melody.
        assertFalse(((Switch) settings.findViewById(R.id.default_switch)).isChecked());

        // Deleting a melody without an id must end with the manager no longer loading, rather than
        // waiting for an answer that never comes.
        PurchasedMelodiesManager.instance().deleteMelody(new PurchasedMelodyDetailed()); // a melody without an id
        assertFalse(PurchasedMelodiesManager.instance().isLoadingData());
    }
}
