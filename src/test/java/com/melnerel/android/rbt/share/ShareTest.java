/*
 * Covers sharing a melody from its purchase dialog to Odnoklassniki, Twitter, Facebook and VK, and
 * the free melody that is bought once shared. openPurchaseDialog launches the app, taps a
 * catalogue row and stores the controller and activity that every other helper uses, so each test
 * calls it first. The social SDKs are driven from outside: the activity pauses and resumes around
 * a sign-in, and sign-in answers go to the Odnoklassniki object or to onActivityResult. Login
 * activities are built by hand, with their results returned to the app. Toasts, button states and
 * logged server requests are what gets checked.
 */
package com.melnerel.android.rbt.share;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.R;
import com.melnerel.authintlib.AuthActivity;
import com.melnerel.authlib.oper.PrefsHelper;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ru.ok.android.sdk.Odnoklassniki;
import standin.StandInServer;
import unnamed.OdnoklassnikiShareProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * PAID_DESCRIPTION is artist, dash, title, the argument the share template is formatted with:
     * "Звёздный путь - Любовь на расстоянии".
     */
    private static final String PAID = "Любовь на расстоянии", PAID_DESCRIPTION = "Звёздный путь - " + PAID;

    private StandInServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("25099");
        // Granted for every test; the free-melody test goes through the auth library.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
    }

    @After
    public void tearDown() {
        AppDriver.stopServer(server);
    }

    @Test
    public void odnoklassnikiAuthorizesPostsTheMelodyAndTheDialogHearsIt() throws Exception {
        Dialog dialog = openPurchaseDialog(PAID);
        Odnoklassniki ok = Odnoklassniki.getInstance();
        // The SDK object is set up with the app key from resources.
        assertEquals(activity.getString(R.string.ok_app_key), ok.appKey);

        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareOK);
        // Tapping share asks to sign in with the VALUABLE_ACCESS scope only.
        assertArrayEquals(new String[]{"VALUABLE_ACCESS"}, ok.requestedScopes);
        signInToOk(ok);

        assertEquals(1, ok.postedAttachments.size());
        // The single post's attachment is JSON with a media array: the text first, then the link.
        JSONArray media = new JSONObject(ok.postedAttachments.get(0)).getJSONArray("media");
        assertEquals(activity.getString(R.string.share_message_template_common, PAID_DESCRIPTION), media.getJSONObject(0).getString("text"));
        assertEquals(activity.getString(R.string.share_url), media.getJSONObject(1).getString("url"));
        assertEquals(activity.getString(R.string.msg_thanks_for_share), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void odnoklassnikiCancelledOrFailedPostAndExpiredSession() throws Exception {
        Dialog dialog = openPurchaseDialog(PAID);
        Odnoklassniki ok = Odnoklassniki.getInstance();
        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareOK);
        // A cancelled sign-in shows no toast.
        ok.onAuthorizationFailed("Авторизация была отменена");
        assertEquals(0, ShadowToast.shownToastCount());
        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareOK);
        signInToOk(ok);
        // Baseline taken after the successful sign-in; the counts below are measured from here.
        int toasts = ShadowToast.shownToastCount();

        // A cancel by the user shows no toast, while another posting error such as
        // PERMISSION_DENIED shows share_error_message once.
        ok.postingError = "Operation was cancelled by user";
        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareOK);
        assertEquals(toasts, ShadowToast.shownToastCount());
        ok.postingError = "PERMISSION_DENIED";
        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareOK);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.share_error_message), ShadowToast.getTextOfLatestToast());

        // the session ran out on the network's side: the post asks for a new sign-in, then goes out
        ok.postingError = null;
        // With the token and scopes dropped, the next tap signs in again, and requestedScopes
        // being set anew shows that the sign-in request was made.
        ok.accessToken = null;
        ok.requestedScopes = null;
        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareOK);
        assertNotNull(ok.requestedScopes);
        signInToOk(ok);
        // Two posts in total: the one after the first sign-in and this one.
        assertEquals(2, ok.postedAttachments.size());
        assertEquals(activity.getString(R.string.msg_thanks_for_share), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void odnoklassnikiLogoutEndsTheSession() throws Exception {
        tap(openPurchaseDialog(PAID), R.id.ll_paid_buttons, R.id.btnShareOK);
        signInToOk(Odnoklassniki.getInstance());
        OdnoklassnikiShareProvider.getInstance().logout(activity);
        assertFalse(OdnoklassnikiShareProvider.getInstance().isAuthorized());
    }

    @Test
    public void twitterOpensTheComposerWithTextAndUrl() throws Exception {
        Dialog dialog = openPurchaseDialog(PAID);
        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareTwitter);

        // Twitter's sign-in screen answers
        controller.pause();
        // Request code 140 with RESULT_OK arrives while the activity is paused, as if the sign-in
        // screen were still in front.
        shadowOf(activity).callOnActivityResult(140, Activity.RESULT_OK, new Intent());
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        Uri uri = tweet.getData();
        // clearQuery strips the parameters, so only the composer URL itself is compared.
        assertEquals("https://twitter.com/intent/tweet", uri.buildUpon().clearQuery().toString());
        assertEquals(activity.getString(R.string.share_message_template_common, PAID_DESCRIPTION), uri.getQueryParameter("text"));
        assertEquals(activity.getString(R.string.share_url), uri.getQueryParameter("url"));

        // back from the composer
        controller.resume();
        AppDriver.waitUntil("the thanks", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.msg_thanks_for_share), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookCancelledOrFailedLoginReachesThePreviewOnce() throws Exception {
        Dialog dialog = openPurchaseDialog(PAID);
        // signed in to Facebook earlier, without the permission to publish
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", activity.getString(R.string.facebook_app_id), "1",
                Collections.singletonList("public_profile"), null, null, null, null));
        // With only public_profile granted, the share starts a Facebook login, which is the next
        // activity started for result.
        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareFacebook);
        View share = previewShareButton();

        // the user backs out of Facebook's login page
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        Activity facebook = runLogin(FacebookActivity.class, login);
        assertEquals("m.facebook.com", Uri.parse(shadowOf(loginPage()).getLastLoadedUrl()).getHost());
        // The share button stays disabled while the login runs and is enabled again once the back
        // press has returned a result.
        assertFalse(share.isEnabled());
        ShadowDialog.getLatestDialog().onBackPressed();
        returnResult(login, facebook);
        assertTrue(share.isEnabled());

        // the login page cannot be loaded: a failure, silent for Facebook
        share.performClick();
        login = shadowOf(activity).getNextStartedActivityForResult();
        facebook = runLogin(FacebookActivity.class, login);
        pageFailsToLoad();
        returnResult(login, facebook);
        assertFalse(share.isEnabled());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void vkCancelledOrFailedLoginReachesThePreviewOnce() throws Exception {
        Dialog dialog = openPurchaseDialog(PAID);
        tap(dialog, R.id.ll_paid_buttons, R.id.btnShareVK);
        View share = previewShareButton();

        // VK's login page cannot be loaded; of its Retry and Cancel the user takes Cancel
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        Activity vk = runLogin(VKServiceActivity.class, login);
        // The page error brings up VK's Retry/Cancel AlertDialog, whose negative button is Cancel.
        pageFailsToLoad();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        returnResult(login, vk);
        assertTrue(share.isEnabled());
        assertEquals(0, ShadowToast.shownToastCount());

        // VK refuses the login: its activity hands back the error it registered
        share.performClick();
        login = shadowOf(activity).getNextStartedActivityForResult();
        // Only the registered error's id goes in the extra, under vk_extra_error_id; the VK
        // activity is not run at all this time.
        Intent refused = new Intent().putExtra("vk_extra_error_id", new VKError(VKError.VK_API_ERROR).registerObject());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, refused);
        assertTrue(share.isEnabled());
        // Unlike the cancel, the refusal shows one error toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.share_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeMelodyIsBoughtAfterTheShare() throws Exception {
        // the device authorized with the operator earlier
        PrefsHelper prefs = new PrefsHelper(RuntimeEnvironment.getApplication(), "rbt.2");
        prefs.saveUserAgreedAgreement(true);
        prefs.saveToken(server.issueToken("79031234567"));
        Dialog dialog = openPurchaseDialog("Белая ночь");
        // Белая ночь is bought once shared, and its share buttons sit in
        // set_purchase_buttons_layout.
        tap(dialog, R.id.set_purchase_buttons_layout, R.id.btnShareTwitter);
        // The same Twitter sign-in steps as in twitterOpensTheComposerWithTextAndUrl, done in a
        // row.
        controller.pause();
        shadowOf(activity).callOnActivityResult(140, Activity.RESULT_OK, new Intent());
        controller.resume();

        // the purchase asks the auth library, which finds the token
        AppDriver.waitUntil("the auth library", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
        // AuthActivity is built from the requested intent; once it finishes, its result goes back
        // as the answer to that request.
        Activity authActivity = Robolectric.buildActivity(AuthActivity.class, auth.intent).setup().get();
        AppDriver.waitUntil("the auth result", authActivity::isFinishing);
        shadowOf(activity).receiveResult(auth.intent, shadowOf(authActivity).getResultCode(), shadowOf(authActivity).getResultIntent());

        View purchased = dialog.findViewById(R.id.purchase_purchased_label);
        AppDriver.waitUntil("the melody bought", () -> AppDriver.shows(purchased));
        // The purchase request names melody m3.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("prc-subscr-melody-add") && r.contains("melody_id=m3")));
    }

    /** Opens the catalogue and taps the melody, as a user does. */
    private Dialog openPurchaseDialog(String title) throws Exception {
        controller = AppDriver.launch();
        activity = controller.get();
        // Polls until the title appears in the window.
        AppDriver.waitUntil("the melody in the catalogue", () -> AppDriver.findText(activity.getWindow().getDecorView(), title) != null);
        View row = AppDriver.findText(activity.getWindow().getDecorView(), title);
        // Climbs from the text view to the list's direct child, the view that getPositionForView
        // takes; the title must sit inside a ListView row, or the climb runs out of View parents.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // The wait needs ll_paid_buttons in the latest dialog, also for the free melody.
        AppDriver.waitUntil("the purchase dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ll_paid_buttons) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int layout, int button) throws Exception {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(dialog.findViewById(layout).findViewById(button).performClick());
        AppDriver.waitUntil("the tap", () -> true);
    }

    /** The preview dialog shown over the purchase dialog: its share button, tapped. */
    private View previewShareButton() throws Exception {
        // The preview dialog counts as shown once the latest dialog has a share_button.
        AppDriver.waitUntil("the preview", () -> ShadowDialog.getLatestDialog().findViewById(R.id.share_button) != null);
        View share = ShadowDialog.getLatestDialog().findViewById(R.id.share_button);
        assertTrue(share.performClick());
        return share;
    }

    /** The Odnoklassniki sign-in screen in front, then its answer. */
    private void signInToOk(Odnoklassniki ok) throws Exception {
        // The pause and resume around the token response mirror the sign-in screen coming to the
        // front and leaving.
        controller.pause();
        ok.onTokenResponseReceived("ok-session");
        controller.resume();
        AppDriver.waitUntil("the resume", () -> true);
    }

    /** Runs the login activity the network's SDK started, as Android would for the app. */
    private Activity runLogin(Class<? extends Activity> type, ShadowActivity.IntentForResult login) throws Exception {
        assertEquals(type.getName(), login.intent.getComponent().getClassName());
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, login.intent);
        // The app's activity is set as the caller before setup, as it would be for an activity
        // started for a result.
        shadowOf(started.get()).setCallingActivity(activity.getComponentName());
        started.setup();
        // The login page is the WebView in the latest dialog.
        AppDriver.waitUntil("the login page", () -> loginPage() != null);
        return started.get();
    }

    private static WebView loginPage() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first, so the first WebView in child order wins; a plain View skips the loop and
        // gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Without the network's servers the login page does not load. */
    private static void pageFailsToLoad() throws Exception {
        WebView page = loginPage();
        // The error goes through the page's own WebViewClient, for the last loaded URL, as a
        // failed DNS lookup would.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(page).getLastLoadedUrl());
        AppDriver.waitUntil("the page error", () -> true);
    }

    /** The login activity finishes: its result goes back to the app. */
    private void returnResult(ShadowActivity.IntentForResult login, Activity loginActivity) throws Exception {
        // Waits for the login activity to finish before its result code and data are read.
        AppDriver.waitUntil("the login's end", loginActivity::isFinishing);
        shadowOf(activity).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());
        AppDriver.waitUntil("the answer", () -> true);
    }
}
