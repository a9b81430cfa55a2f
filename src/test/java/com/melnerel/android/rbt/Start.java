/*
 * Starts a local test server, launches the app's launcher activity against it, and runs the main
 * looper until the shown category's list has rows. It then prints the title, the category names
 * and each melody row, and draws the whole window into a PNG under target. AppDriver supplies the
 * server, the launch and the bounded wait. shownList is public so other tests can poll the current
 * list without risking a null dereference.
 */
package com.melnerel.android.rbt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.android.rbt.data.adapter.CategoryFragmentAdapter;
import com.melnerel.android.rbt.data.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * The start command (README, "Start"): the stand-in server comes up, MainActivity is launched against it, the main
 * looper runs until the catalogue shows; prints what the first screen shows and writes target/screen.png.
 * Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The server is stopped in the finally block, so a failed launch or wait still clears the
     * rbt.server property for the next test.
     */
    @Test
    public void start() throws Exception {
        StandInServer server = AppDriver.startServer();
        try {
            final Activity activity = AppDriver.launch().get();
            // The count includes any header rows ListView wraps around the adapter, so requiring
            // more than two keeps a list holding only such rows from passing. Calling shownList
            // twice is harmless because it returns null until every part exists.
            AppDriver.waitUntil("the catalogue", () -> shownList(activity) != null && shownList(activity).getAdapter().getCount() > 2);

            ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
            CategoryFragmentAdapter categories = (CategoryFragmentAdapter) pager.getAdapter();
            System.out.println("Stand-in server: " + server.url());
            System.out.println("Title: " + ((TextView) activity.findViewById(R.id.action_bar_title)).getText());
            // The pager's current item selects which category title is printed as shown.
            System.out.println("Categories: " + categories.getTitleArray() + ", shown: " + categories.getPageTitle(pager.getCurrentItem()));
            ListAdapter list = shownList(activity).getAdapter();
            for (int i = 0; i < list.getCount(); i++) {
                // Rows that are not Item objects, such as headers or other non-melody rows, are
                // skipped.
                if (list.getItem(i) instanceof Item) {
                    Item item = (Item) list.getItem(i);
                    // A free item prints "(free)" instead of its price.
                    System.out.println("  " + item.title + " - " + item.artist + (item.isFree() ? " (free)" : ", " + item.price));
                }
            }

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor's laid-out size. The class's native graphics mode makes
            // draw produce real pixels rather than an empty image.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            // try-with-resources closes the file even if compress throws; quality 100 is ignored
            // for PNG, which is lossless.
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            AppDriver.stopServer(server);
        }
    }

    /** The melody list of the category the pager shows, or null before the catalogue shows. */
    public static ListView shownList(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Returns null while the pager is hidden or its adapter is not yet the category adapter,
        // for example before the catalogue loads.
        if (!AppDriver.shows(pager) || !(pager.getAdapter() instanceof CategoryFragmentAdapter)) {
            return null;
        }
        CategoryFragmentAdapter adapter = (CategoryFragmentAdapter) pager.getAdapter();
        android.support.v4.app.Fragment page = adapter.getFragmentByIndex(pager.getCurrentItem());
        // The page fragment or its view can still be missing just after the adapter is set, so
        // each is checked before the list is looked up.
        ListView list = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.lv_items);
        // A list with no adapter yet counts as not shown, so callers can call getAdapter on the
        // result directly.
        return list != null && list.getAdapter() != null ? list : null;
    }
}
