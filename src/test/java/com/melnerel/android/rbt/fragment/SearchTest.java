/*
 * Drives the app's melody search through its UI against the server that AppDriver starts. Each
 * test sets the network operator, launches the app, waits for the catalogue list, opens the search
 * bar and types one letter at a time. Results are read back as row text from the
 * SearchListFragment in R.id.search_container. The requests the server logged show which queries
 * were sent. Every helper reads the activity that launch stores, so each test calls launch first;
 * the server is started before and stopped after each test.
 */
package com.melnerel.android.rbt.fragment;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private StandInServer server;
    private FragmentActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    /**
     * The operator is set on the shadow TelephonyManager before the launch, so it is already in
     * place when the app starts. launch then keeps the activity in the field that all other
     * helpers read.
     */
    private void launch(String networkOperator) throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkOperator(networkOperator);
        activity = (FragmentActivity) AppDriver.launch().get();
        // Returns once Start.shownList finds the catalogue list; it does not wait for any rows.
        AppDriver.waitUntil("the catalogue", () -> Start.shownList(activity) != null);
    }

    private EditText openSearch() throws Exception {
        activity.findViewById(R.id.search_button).performClick();
        // Clicking the search button brings up R.id.action_search; the wait makes sure it is shown
        // before it is cast and returned.
        AppDriver.waitUntil("the search bar", () -> AppDriver.shows(activity.findViewById(R.id.action_search)));
        return (EditText) activity.findViewById(R.id.action_search);
    }

    private static void type(EditText field, String text) {
        // Appends letter by letter rather than setting the whole text, so each letter reaches the
        // field as its own change; with "Возьми" the field goes through six texts, from "В" up to
        // "Возьми".
        for (char letter : text.toCharArray()) {
            field.append(String.valueOf(letter));
        }
    }

    private SearchListFragment search() {
        // Null while search is closed, which the close and back tests wait for.
        return (SearchListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_container);
    }

    // title and artist of each shown row ("" where the artist is hidden)
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // An empty list comes back while the fragment, its view or its list is missing or not
        // shown, so callers can poll this before results arrive.
        if (search() != null && search().getView() != null && AppDriver.shows(search().getListView())) {
            ListView list = search().getListView();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView artist = (TextView) list.getChildAt(i).findViewById(R.id.artist);
                // Example: a row titled "Возьми моё сердце" whose artist "Ария" is shown gives
                // "Возьми моё сердце / Ария".
                rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + (AppDriver.shows(artist) ? " / " + artist.getText() : ""));
            }
        }
        return rows;
    }

    private boolean showsNothingFound() {
        // Looks for the R.string.search_more_infwin text anywhere in the window; the tests treat
        // it as the no-match hint.
        return AppDriver.findText(activity.getWindow().getDecorView(), activity.getString(R.string.search_more_infwin)) != null;
    }

    private boolean searched(String query) {
        for (String request : server.requests()) {
            // The query is percent-encoded as in the URL, so "жж" becomes %D0%B6%D0%B6; the
            // trailing slash stops "жж" from matching a request for "жжж".
            if (request.contains("/android/rbt/search/" + android.net.Uri.encode(query) + "/")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchListsMatchingMelodiesAndCloseReturnsToTheCatalogue() throws Exception {
        launch("25099");
        type(openSearch(), "Возьми");
        final List<String> expected = Arrays.asList("Возьми моё сердце / Ария", "Возьми трубку, лентяй!");
        // each letter starts a search: wait until the last one is answered
        AppDriver.waitUntil("the found melodies", () -> rows().equals(expected) && !showsNothingFound());

        activity.findViewById(R.id.action_close).performClick();
        // Closing counts as done only when both the fragment and the search bar view are gone.
        AppDriver.waitUntil("the catalogue", () -> search() == null && activity.findViewById(R.id.action_search) == null);
        assertTrue(AppDriver.shows(Start.shownList(activity)));
        assertTrue(AppDriver.shows(activity.findViewById(R.id.search_button)));
        assertEquals("Поп", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
    }

    @Test
    public void shortQueryIsNotSentNoMatchShowsHintAndBackClosesSearch() throws Exception {
        launch("25099");
        EditText query = openSearch();
        // Typed in two parts, the field goes through "ж", "жж" and "жжж"; only the three-letter
        // text may reach the server, as the asserts below check.
        type(query, "жж");
        type(query, "ж");
        AppDriver.waitUntil("the no-match hint", this::showsNothingFound);
        assertTrue(searched("жжж"));
        assertFalse(searched("жж"));
        assertEquals(0, rows().size());

        // Back closes only the search; the activity must stay open.
        activity.onBackPressed();
        AppDriver.waitUntil("the catalogue", () -> search() == null && activity.findViewById(R.id.action_search) == null);
        assertTrue(AppDriver.shows(Start.shownList(activity)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedSearchShowsNoHintAndTheNextLetterSearchesAgain() throws Exception {
        launch("25099");
        EditText query = openSearch();
        // Every search request now gets HTTP 500 with an empty body until clearOverrides, so each
        // search sent while typing "любов" fails.
        server.override("/android/rbt/search/", 500, "");
        type(query, "любов");
        AppDriver.waitUntil("the failed search", () -> searched("любов"));
        // Waits one full second of wall-clock time after the request, so the failed answer has
        // arrived before the checks that no rows and no hint appear.
        final long later = System.currentTimeMillis() + 1000;
        AppDriver.waitUntil("its answer", () -> System.currentTimeMillis() > later);
        assertEquals(0, rows().size());
        assertFalse(showsNothingFound());

        server.clearOverrides();
        // One more letter makes "любовь", which searches again now that the server answers
        // normally.
        type(query, "ь");
        final List<String> expected = Arrays.asList("Любовь на расстоянии / Звёздный путь", "Первая любовь / Ирина Лето",
                "Любовь и смерть / Чёрный ворон", "Любовь-злодейка / Михаил Тенор");
        AppDriver.waitUntil("the found melodies", () -> rows().equals(expected));
    }

    @Test
    public void searchButtonShowsOnlyOnTheOperatorsNetwork() throws Exception {
        // With operator code 25001 no search button is shown and no search fragment exists; the
        // other tests use 25099 and find the button.
        launch("25001");
        assertFalse(AppDriver.shows(activity.findViewById(R.id.search_button)));
        assertNull(search());
    }
}
