/*
 * Tests the catalogue screen against a local server: the category pager, each category's paged
 * melody list with its banner row, and the category chooser opened from the header. Each test
 * starts a fresh server and resets the static banner flag. The launch helper then starts the
 * activity and waits until the current page has a view. The remaining helpers read the pager,
 * list, title and header from the fields that launch fills in, and count server requests by path.
 * Overrides on the server make single endpoints fail or answer otherwise until clearOverrides is
 * called.
 */
package com.melnerel.android.rbt.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.BannerItemHelper;
import com.melnerel.android.rbt.data.DataHelper;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.MemoryCacheManager;
import com.melnerel.android.rbt.data.adapter.CategoryFragmentAdapter;
import com.melnerel.android.rbt.data.model.BannerInfo;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.ui.RoundedCornersImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * count matches by substring, so each constant matches any request URL that contains it.
     */
    private static final String PAGES = "/android/2.0/app/rbt/pages", BANNER = "/android/2.0/app/rbt/banner";

    private StandInServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        // The flag is static and outlives a single test; the banner request counts below start
        // from it being false.
        BannerItemHelper.wasInfoReceived = false; // a new process has received no banner yet
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.stopServer(server);
    }

    // ---- 3a: browse

    @Test
    public void firstStartLoadsCategoriesIntoPager() throws Exception {
        // A first start sends exactly one ping, one timestamp request and one pages request.
        launch();
        assertEquals(1, count(server.requests(), "/_ping"));
        assertEquals(1, count(server.requests(), "/rbt/timestamp"));
        assertEquals(1, count(server.requests(), PAGES));
        // The action bar title and the current page's header both show the first category.
        assertEquals("Поп", title());
        assertEquals("Поп", header());
        CategoryFragmentAdapter adapter = (CategoryFragmentAdapter) pager.getAdapter();
        assertEquals("[Поп, Рок, Шансон, Приколы]", adapter.getTitleArray().toString());
        assertTrue(AppDriver.shows(pager));
    }

    @Test
    public void swipingOnShowsCategoriesInTurnPastThePagerEnd() throws Exception {
        // The pager does not stop at the last category. After 40 swipes over four categories,
        // swipe i shows names[i % 4]; for example, swipe 4 shows the first category again and
        // swipe 5 the second.
        launch();
        String[] names = {"Поп", "Рок", "Шансон", "Приколы"};
        for (int i = 1; i <= 40; i++) {
            // a slow drag by a whole page, no fling: it ends on the next page
            pager.beginFakeDrag();
            // Four quarter-width drags with 400 ms of looper time between them move one full page.
            // The drag is slow enough to end on the next page without a fling.
            for (int step = 0; step < 4; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                pager.fakeDragBy(-pager.getWidth() / 4f);
            }
            pager.endFakeDrag();
            AppDriver.waitUntil("the page", () -> currentFragment() != null && currentFragment().getView() != null);
            // The message includes the swipe number and the pager's item, so a failure shows where
            // the order went wrong.
            assertEquals("swipe " + i + " to " + pager.getCurrentItem(), names[i % 4], header());
            assertEquals(names[i % 4], title());
        }
    }

    @Test
    public void savedCategoriesShowUntilTimestampChanges() throws Exception {
        launch();
        activity.finish();
        launch();
        // The second launch asks for the timestamp again but not for the pages: count 2 against
        // count 1. An unchanged timestamp therefore makes the saved categories show.
        assertEquals(2, count(server.requests(), "/rbt/timestamp"));
        assertEquals(1, count(server.requests(), PAGES));
        assertEquals("Поп", header());

        // a new timestamp is not kept when its pages fail: the retry loads them
        activity.finish();
        server.setTimestamp("2016-04-01T00:00");
        server.override(PAGES, 500, "");
        activity = AppDriver.launch().get();
        TextView status = (TextView) activity.findViewById(R.id.statusText);
        // With the pages failing, the status shows the ping error and the pager stays hidden.
        waitForStatus(status, R.string.server_ping_error);
        assertFalse(AppDriver.shows(activity.findViewById(R.id.viewPager)));
        server.clearOverrides();
        // A tap on the status text retries the load.
        status.performClick();
        waitForCategories();
        // Three pages requests are expected: one from the first launch, one that failed, and one
        // from the retry. This is only possible because the new timestamp was not saved after the
        // failure.
        assertEquals(3, count(server.requests(), PAGES));
    }

    @Test
    public void errorAnswerShowsRetryTextAndTapRetries() throws Exception {
        // A ping answer with success false stops the start there: the retry text shows and no
        // timestamp is requested.
        server.override("/android/2.0/app/_ping", 200, "{\"success\":false}");
        activity = AppDriver.launch().get();
        TextView status = (TextView) activity.findViewById(R.id.statusText);
        waitForStatus(status, R.string.internal_service_unavailable);
        assertEquals(0, count(server.requests(), "/rbt/timestamp"));

        // an answer that is not a success, or that lists no category, shows the same retry text
        server.override("/android/2.0/app/_ping", 200, "{\"success\":true}");
        server.override("/android/2.0/app/rbt/timestamp", 200, "{\"success\":false}");
        status.performClick();
        waitForStatus(status, R.string.internal_service_unavailable);
        server.override("/android/2.0/app/rbt/timestamp", 200, "{\"success\":true,\"data\":{\"date_string\":\"2016-04-01T00:00\"}}");
        server.override(PAGES, 200, "{\"success\":true,\"data\":{\"rbt\":[]}}");
        status.performClick();
        // The test first waits until the empty pages answer has arrived. Otherwise the retry text
        // still showing from the previous step would satisfy the next wait too early.
        AppDriver.waitUntil("the empty pages", () -> count(server.requests(), PAGES) == 1);
        waitForStatus(status, R.string.internal_service_unavailable);

        server.clearOverrides();
        status.performClick();
        waitForCategories();
        // After a successful retry the status view is hidden and the first category is shown.
        assertFalse(AppDriver.shows(status));
        assertEquals("Поп", title());
    }

    @Test
    public void pagerTakesAnAdapterWithoutCategories() throws Exception {
        launch();
        // The adapter accepts an empty category list and null values for its last two arguments;
        // it then reports zero pages.
        pager.setAdapter(new CategoryFragmentAdapter(((FragmentActivity) activity).getSupportFragmentManager(), new ArrayList<>(), null, null));
        assertEquals(0, pager.getAdapter().getCount());
    }

    // ---- 3b: a category's melodies

    @Test
    public void categoryListsPagesWithTheStoresBannerAfterTheTenthMelodyAndTapsOpenThem() throws Exception {
        launch();
        ListView list = currentList();
        // The first page holds ten melodies and triggers exactly one banner request.
        AppDriver.waitUntil("the first page", () -> melodies(list) == 10);
        assertEquals(1, count(server.requests(), BANNER));

        scrollToEnd(list);
        // 17 rows in the wrapped adapter: sixteen melodies over two pages plus one banner row. The
        // second page is requested by the path ending in offset 10 and size 10.
        AppDriver.waitUntil("the second page and the banner row", () -> melodies(list) == 17);
        assertEquals(1, count(server.requests(), "/android/rbt/items/1/10/10"));
        scrollToEnd(list);
        assertNotNull(AppDriver.findText(list, "Последний танец"));

        // The position counts a header row at 0, so melodies 1 to 10 sit at positions 1 to 10 and
        // the banner follows the tenth at position 11.
        assertEquals(11, list.getPositionForView(row(list, "Скидки недели")));
        AppDriver.waitUntil("the banner image", () -> count(server.requests(), "/img/banner.png") > 0);
        // A tap on the banner row opens the banner's link with ACTION_VIEW.
        tapRow(list, "Скидки недели");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://ringback.example/promo", link.getDataString());

        tapRow(list, "Ночной город");
        // A tap on a melody row opens the purchase dialog titled with that melody; purchaseTitle
        // dismisses it again.
        assertEquals("Ночной город", purchaseTitle());

        // recreate returns a new activity, so the pager field is read again. shownList is used
        // because the restored page is located through the pager's children.
        activity = controller.recreate().get(); // a rotation: the category keeps its banner row
        pager = (ViewPager) activity.findViewById(R.id.viewPager);
        AppDriver.waitUntil("the category again", () -> shownList() != null && shownList().getAdapter() != null);
        ListView recreated = shownList();
        scrollToEnd(recreated);
        AppDriver.waitUntil("the banner row again", () -> melodies(recreated) == 17);
    }

    @Test
    public void reopenedCatalogueListsEachMelodyOnceInOrderAndAsksForThePageAfterThem() throws Exception {
        launch();
        boolean[] loaded = {false};
        // The marker runs on the same queue as the catalogue's own page load and is queued behind
        // it. When it has run, the page data exists before the activity is finished.
        DataHelper.asyncQueue().executeInSingleThreadQueue(() -> loaded[0] = true); // after the catalogue's own page loads
        AppDriver.waitUntil("the catalogue's page loads", () -> loaded[0]);
        activity.finish();
        launch();
        ListView list = currentList();
        scrollToEnd(list);
        AppDriver.waitUntil("the second page and the banner row", () -> melodies(list) == 17);
        // Positions 1 to 16 hold m1 to m16 in order. Position 0 is the header and is skipped by
        // the i + 1 offset. A repeated or reordered melody from the saved copy would break this.
        for (int i = 0; i < 16; i++) {
            assertEquals("m" + (i + 1), ((Item) list.getAdapter().getItem(i + 1)).melodyId);
        }
        // The list ends after the second page, so no third page at offset 20 is requested.
        assertEquals(0, count(server.requests(), "/android/rbt/items/1/20/"));
    }

    @Test
    public void failedPageIsLoadedAgainOnNextScrollFailedBannerIsLeftOut() throws Exception {
        // The second page's path and the banner both fail with 500 until the overrides are
        // cleared.
        server.override("/android/rbt/items/1/10/", 500, "");
        server.override(BANNER, 500, "");
        launch();
        ListView list = currentList();
        AppDriver.waitUntil("the first page", () -> melodies(list) == 10);
        scrollToEnd(list);
        AppDriver.waitUntil("the failed page", () -> count(server.requests(), "/android/rbt/items/1/10/10") >= 1);
        // The failed banner is requested only once and is not retried.
        assertEquals(1, count(server.requests(), BANNER));

        server.clearOverrides();
        // After the overrides are cleared, each poll scrolls near the end again, so the failed
        // page is fetched on a later scroll. The expected count of 16 means no banner row was
        // inserted.
        AppDriver.waitUntil("the second page, no banner row", () -> {
            list.setSelection(list.getCount() - 2);
            return melodies(list) == 16;
        });
    }

    @Test
    public void bannerFragmentShowsBannerAndOpensApp() throws Exception {
        FragmentActivity host = (FragmentActivity) AppDriver.launch().get();
        String json = "{\"image_url\":\"" + server.url() + "/img/banner.png\",\"app_url\":\"market://details?id=promo.app\"}";
        // The banner is built from JSON with the app's default Gson. Its image URL points at this
        // server and its app URL is a market link.
        BannerFragment fragment = BannerFragment.newInstance(GsonHelper.getDefaultGson().fromJson(json, BannerInfo.class));
        // The fragment is added into the category list container and the transaction is run at
        // once, so its view exists right away.
        host.getSupportFragmentManager().beginTransaction().add(R.id.category_list, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        ImageView image = (ImageView) fragment.getView().findViewById(R.id.iv_banner);
        AppDriver.waitUntil("the banner image", () -> image.getDrawable() != null);

        image.performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=promo.app", open.getDataString());
    }

    @Test
    public void bannerImageDrawsAColourPlaceholder() throws Exception {
        // The test makes no assertion: it passes if the rounded view can lay out and draw a plain
        // colour drawable at 64×64 without throwing.
        RoundedCornersImageView image = new RoundedCornersImageView(AppDriver.launch().get());
        image.setImageDrawable(new ColorDrawable(Color.GRAY));
        image.layout(0, 0, 64, 64);
        image.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
    }

    // ---- 3c: category list

    @Test
    public void headerOpensCategoryListChoiceShowsCategoryBackCloses() throws Exception {
        launch();
        int start = pager.getCurrentItem();
        ListView categories = openCategoryList();
        // The chooser opens with the first category checked.
        assertEquals(0, categories.getCheckedItemPosition());

        View entry = AppDriver.findText(categories, "Шансон");
        // The third category is chosen by a click at its position with id 2.
        categories.performItemClick(entry, categories.getPositionForView(entry), 2);
        AppDriver.waitUntil("the list closed", () -> categoryList() == null && "Шансон".equals(header()));
        // The pager moves to a page showing that category, less than one full round of four pages
        // from the start.
        assertTrue(Math.abs(pager.getCurrentItem() - start) < 4);

        categories = openCategoryList();
        // The chooser reopens with the chosen category (position 2) checked.
        assertEquals(2, categories.getCheckedItemPosition());
        // Back closes the chooser, and the action bar slot holds the main action bar again without
        // changing the category.
        activity.onBackPressed();
        AppDriver.waitUntil("the list closed by back", () -> categoryList() == null);
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.custom_action_bar) instanceof MainActionBar);
        assertEquals("Шансон", header());
    }

    // ---- helpers

    private void launch() throws Exception {
        // The controller is kept for recreate; waitForCategories reads the pager from the activity
        // field.
        controller = AppDriver.launch();
        activity = controller.get();
        waitForCategories();
    }

    private void waitForCategories() throws Exception {
        // The pager is looked up again each time, because launch or recreate can have replaced the
        // activity.
        pager = (ViewPager) activity.findViewById(R.id.viewPager);
        AppDriver.waitUntil("the categories", () -> AppDriver.shows(pager) && pager.getAdapter() != null && currentFragment() != null
                && currentFragment().getView() != null);
    }

    private CategoryFragment currentFragment() {
        // Returns null until the adapter has created the fragment for the current item.
        return ((CategoryFragmentAdapter) pager.getAdapter()).getFragmentByIndex(pager.getCurrentItem());
    }

    private ListView currentList() {
        return (ListView) currentFragment().getView().findViewById(R.id.lv_items);
    }

    // the list of the page the pager shows, also of a page restored after a recreation
    private ListView shownList() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the scroll offset is the page in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ListView) pager.getChildAt(i).findViewById(R.id.lv_items);
            }
        }
        return null;
    }

    private String header() {
        return ((TextView) currentFragment().getView().findViewById(R.id.lb_category_logo_text)).getText().toString();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
    }

    private CategoryListFragment categoryList() {
        return (CategoryListFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.category_list);
    }

    private ListView openCategoryList() throws Exception {
        currentFragment().getView().findViewById(R.id.lb_category_logo_text).performClick();
        AppDriver.waitUntil("the category list", () -> categoryList() != null && categoryList().getView() != null);
        return categoryList().getListView();
    }

    private static int melodies(ListView list) {
        // The wrapped adapter leaves out the list's header and footer rows but includes the banner
        // row, so a banner makes the count 17 instead of 16.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static void scrollToEnd(ListView list) throws Exception {
        AppDriver.waitUntil("the end of the list", () -> {
            // end is checked before the selection moves. The wait therefore ends only on a poll
            // where the last two rows were already visible, after any page loaded by the previous
            // scroll has extended the list.
            boolean end = list.getLastVisiblePosition() >= list.getCount() - 2;
            list.setSelection(list.getCount() - 2);
            return end;
        });
    }

    private void tapRow(ListView list, String text) throws Exception {
        int position = list.getPositionForView(row(list, text));
        // performItemClick takes the child view at the position relative to the first visible row.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        // The condition is already true, so waitUntil skips its loop but still idles the main
        // looper once, letting the tap's work run.
        AppDriver.waitUntil("the tap", () -> true);
    }

    // scrolls down from the top until a row shows the text
    private static TextView row(ListView list, String text) throws Exception {
        list.setSelection(0);
        AppDriver.waitUntil("the top", () -> true);
        TextView found;
        // Each step jumps to the last visible row. After ten steps without a match the assert
        // below fails, using the text as its message.
        for (int i = 0; (found = AppDriver.findText(list, text)) == null && i < 10; i++) {
            list.setSelection(list.getLastVisiblePosition());
            AppDriver.waitUntil("a layout", () -> true);
        }
        assertNotNull(text, found);
        return found;
    }

    private String purchaseTitle() throws Exception {
        // The dialog is looked up in the manager of the current category fragment under the tag
        // "purchase".
        DialogFragment dialog = (DialogFragment) currentFragment().getFragmentManager().findFragmentByTag("purchase");
        assertNotNull(dialog);
        String title = ((TextView) dialog.getDialog().findViewById(R.id.tv_song_title)).getText().toString();
        // The dialog is dismissed so that later taps on the list start with no dialog open.
        dialog.dismiss();
        return title;
    }

    private static int count(List<String> requests, String path) {
        int n = 0;
        for (String request : requests) {
            // Each request counts once if its URL contains the path anywhere.
            n += request.contains(path) ? 1 : 0;
        }
        return n;
    }

    private void waitForStatus(TextView status, int text) throws Exception {
        String expected = activity.getString(text);
        // Waits for both visibility and the expected text; the same view is also used for other
        // messages.
        AppDriver.waitUntil(expected, () -> AppDriver.shows(status) && expected.contentEquals(status.getText()));
    }
}
