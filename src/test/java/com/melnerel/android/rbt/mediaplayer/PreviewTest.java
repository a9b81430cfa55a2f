/*
 * Drives melody previews through the catalogue's play buttons, along with the rate-us dialog that
 * plays and launch counts bring up. Player keeps its state in statics, so forgetPlayer resets it
 * around every test. launch seeds the launch counters in shared preferences, starts the app and
 * registers a 30-second media entry for each melody URL, so the shadow MediaPlayer can play them.
 * Time is driven by idle, which advances the main looper's clock, so delays such as the rate-us
 * wait pass without real time.
 */
package com.melnerel.android.rbt.mediaplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerel.android.rbt.AppDriver;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.Start;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.ui.PlayProgressButton;
import com.melnerel.android.rbt.ui.ProgressWheel;
import com.melnerel.android.rbt.util.PreferenceHelper;
import com.melnerel.android.rbt.util.RateUsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private StandInServer server;
    private FragmentActivity activity;
    private ListView list;

    @Before
    public void startServer() throws Exception {
        forgetPlayer();
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() throws Exception {
        forgetPlayer();
        AppDriver.stopServer(server);
    }

    // Player keeps its media player, state and play count in statics: a new process would start without them
    private static void forgetPlayer() throws Exception {
        // releasePlayer is private, so it is called by reflection on the singleton before the
        // static fields are set back.
        Method release = Player.class.getDeclaredMethod("releasePlayer");
        release.setAccessible(true);
        release.invoke(Player.getInstance());
        // Pairs of static field name and the value it gets; set(null, ...) works because the
        // fields are static.
        Object[][] values = {{"preparing", false}, {"playing", false}, {"currentUrl", ""}, {"melodyCount", 0}};
        for (Object[] value : values) {
            Field field = Player.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
    }

    // the app as a user finds it after launches on earlier days; the host knows the stand-in's previews (30 s each)
    private void launch(int earlierLaunches) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before the launch that follows;
        // 86400000 ms is one day, which puts the last launch on the day before.
        app.getSharedPreferences(PreferenceHelper.SHARED_PREFERENCES, 0).edit()
                .putInt("launch_count", earlierLaunches).putLong("last_launch_date", System.currentTimeMillis() - 86400000L).commit();
        activity = (FragmentActivity) AppDriver.launch().get();
        // More than three rows must be shown, since the tests use rows 1 and 2.
        AppDriver.waitUntil("the catalogue", () -> Start.shownList(activity) != null && Start.shownList(activity).getChildCount() > 3);
        list = Start.shownList(activity);
        for (int i = 0; i < list.getCount(); i++) {
            // Only Item rows carry a music URL; other list entries are skipped.
            if (list.getItemAtPosition(i) instanceof Item) {
                // MediaInfo(30000, 0) gives each preview a 30000 ms duration and no preparation
                // delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((Item) list.getItemAtPosition(i)).musicUrl), new ShadowMediaPlayer.MediaInfo(30000, 0));
            }
        }
    }

    private PlayProgressButton button(int row) {
        // Rows are adapter positions, while getChildAt counts only shown children, so the first
        // visible position is subtracted: with position 0 on top, row 2 is child 2.
        return (PlayProgressButton) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.play_button);
    }

    private void play(final PlayProgressButton button) throws Exception {
        button.performClick();
        // Both the button and the shared MediaPlayer must report playing; since clicking a playing
        // button stops it, this wait ends only when the click started playback.
        AppDriver.waitUntil("the preview playing", () -> button.isPlaying() && Player.getMediaPlayer().isPlaying());
    }

    private static int shownProgress(PlayProgressButton button) throws Exception {
        // ProgressWheel's progress field is private, so it is read by reflection from the wheel
        // inside the button.
        Field progress = ProgressWheel.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getInt(button.findViewById(R.id.wheel));
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private DialogFragment rateUs() {
        // Pending fragment transactions run first, so a dialog just shown or dismissed is found,
        // or found gone, under "rate_us".
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate_us");
    }

    @Test
    public void playButtonPlaysPreviewShowsProgressAndStopsOnAnotherPage() throws Exception {
        launch(0);
        final PlayProgressButton button = button(1);
        ProgressWheel wheel = (ProgressWheel) button.findViewById(R.id.wheel);
        // 0xFFFFFFFF is opaque white, the rim color before playing; it turns to colorAccent while
        // playing and back to white after the stop.
        assertEquals(0xFFFFFFFF, wheel.getRimColor());

        play(button);
        MediaPlayer player = Player.getMediaPlayer();
        assertEquals(DataSource.toDataSource(((Item) list.getItemAtPosition(1)).musicUrl), shadowOf(player).getDataSource());
        assertEquals(activity.getResources().getColor(R.color.colorAccent), wheel.getRimColor());
        idle(6);
        AppDriver.waitUntil("the progress", () -> shownProgress(button) > 0);
        // After 6 s of a 30 s preview, 360 * 8 / 30 = 96 is the progress for 8 s on a 360 scale,
        // which leaves 2 s of slack.
        assertTrue(shownProgress(button) <= 360 * 8 / 30);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Moving the pager to the next page stops the preview, resets the wheel and shows the next
        // page's title.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppDriver.waitUntil("the preview stopped", () -> !button.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertEquals(0, shownProgress(button));
        assertEquals(0xFFFFFFFF, wheel.getRimColor());
        assertEquals("Рок", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
    }

    @Test
    public void secondPlayOfTheSameButtonStopsAndAnotherButtonTakesOver() throws Exception {
        launch(0);
        PlayProgressButton first = button(1), second = button(2);
        play(first);
        // A second click on the playing button stops it.
        first.performClick();
        AppDriver.waitUntil("the preview stopped", () -> !first.isPlaying());
        assertFalse(Player.getMediaPlayer().isPlaying());

        play(first);
        // Starting the second button stops the first and switches the media player to row 2's URL.
        play(second);
        assertFalse(first.isPlaying());
        assertEquals(DataSource.toDataSource(((Item) list.getItemAtPosition(2)).musicUrl), shadowOf(Player.getMediaPlayer()).getDataSource());
        // a first day's plays never bring the rate-us dialog
        for (int i = 0; i < RateUsHelper.NUM_OF_MELODIES_TO_PLAY_BEFORE_RATE_DLG; i++) {
            // Alternating buttons keeps each click a start, since clicking the playing button
            // would stop it.
            play(i % 2 == 0 ? first : second);
        }
        // 11 s is past the delay after which the rate-us test sees the dialog, so its absence here
        // is not a matter of timing.
        idle(11);
        assertNull(rateUs());
    }

    @Test
    public void stoppedPreviewIsNoLongerReportedPlaying() throws Exception {
        launch(0);
        PlayProgressButton first = button(1);
        play(first);
        first.performClick();
        AppDriver.waitUntil("the preview stopped", () -> !first.isPlaying());
        assertFalse(Player.isPlaying());
    }

    @Test
    public void previewWhoseSourceCannotBeSetLeavesTheOthersPlayable() throws Exception {
        launch(0);
        // setDataSource for row 1's URL throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(((Item) list.getItemAtPosition(1)).musicUrl), new IOException("no file"));
        button(1).performClick();
        // One second passes after the failed attempt, and row 2 must still play.
        idle(1);
        play(button(2));
    }

    @Test
    public void newButtonShowsNoProgress() throws Exception {
        launch(0);
        assertEquals(0, shownProgress(new PlayProgressButton(activity)));
    }

    @Test
    public void rateUsShowsTenSecondsAfterTheSeventhPlayAndRateOpensTheMarket() throws Exception {
        launch(2);
        // Two earlier launches and N-1 plays alternating rows 2, 1, 2 and so on (i=1 gives 1 + 1 =
        // 2) leave the count one short of NUM_OF_MELODIES_TO_PLAY_BEFORE_RATE_DLG.
        for (int i = 1; i < RateUsHelper.NUM_OF_MELODIES_TO_PLAY_BEFORE_RATE_DLG; i++) {
            play(button(1 + i % 2));
        }
        idle(11);
        assertNull(rateUs());
        // The N-th play brings the dialog: absent after 9 s, shown by 11 s, so it appears between
        // 9 and 11 seconds after that play.
        play(button(2));
        idle(9);
        assertNull(rateUs());
        idle(2);
        DialogFragment dialog = rateUs();
        assertTrue(dialog.getDialog().isShowing());

        dialog.getDialog().findViewById(R.id.btnYes).performClick();
        // Runs the tasks the click posted, so the dismissal and the started activity are in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rateUs());
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Rate opens this package's store page through a market: URI.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
    }

    @Test
    public void rateWithoutAStoreAppClosesTheDialog() throws Exception {
        launch(RateUsHelper.DAY_TO_SHOW_RATE_US_DLG_0);
        // checkActivities(true) makes startActivity fail when no activity resolves the intent; the
        // dialog must close all the same.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rateUs().getDialog().findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rateUs());
    }

    @Test
    public void rateUsShowsOnTheFifthDaysLaunchAndNotNowClosesIt() throws Exception {
        // With the launch count at DAY_TO_SHOW_RATE_US_DLG_0, the dialog shows at launch with no
        // play needed.
        launch(RateUsHelper.DAY_TO_SHOW_RATE_US_DLG_0);
        DialogFragment dialog = rateUs();
        assertTrue(dialog.getDialog().isShowing());

        dialog.getDialog().findViewById(R.id.btnNo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rateUs());
        // Not now starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
