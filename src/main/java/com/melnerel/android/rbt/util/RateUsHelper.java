/*
 * Decides when to show the rate-us dialog fragment and opens the store page. Its state lives in
 * three preference entries: a count of days on which showIfNeeded ran, the time of the last
 * counted day, and how many times the dialog was shown. showIfNeeded advances the day count at
 * most once per calendar day and shows the dialog on day counts 5, 10 and 20, while fewer than
 * MAX_TIMES_TO_SHOW_RATE_US_DLG shows are recorded. showDuringMelodyIfNeeded is a second trigger,
 * driven by a play counter the caller holds. rate() opens the store and saves the show count at
 * its limit, which stops showIfNeeded from prompting or counting days.
 */
package com.melnerel.android.rbt.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.melnerel.android.rbt.App;
import com.melnerel.android.rbt.fragment.RateUsDlgFragment;

import java.util.Calendar;

public class RateUsHelper {

    /**
     * Created on the first getInstance call, with no locking; the object itself holds no state,
     * since every value is read from and written to preferences.
     */
    private static RateUsHelper instance;

    public static final int NUM_OF_MELODIES_TO_PLAY_BEFORE_RATE_DLG = 7;
    public static final int DAY_TO_SHOW_RATE_US_DLG_0 = 5;   //5th day
    public static final int DAY_TO_SHOW_RATE_US_DLG_1 = 10;  //10th day
    public static final int DAY_TO_SHOW_RATE_US_DLG_2 = 20; //20th day
    public static int MAX_TIMES_TO_SHOW_RATE_US_DLG = 4;

    public static RateUsHelper getInstance() {
        if (instance == null) {
            instance = new RateUsHelper();
        }

        return instance;
    }

    private RateUsHelper() {
    }

    /**
     * True when the stored day count is at least 5, the dialog was shown at least once, or the day
     * count is 0 or 1; for example, a count of 3 with no shows gives false.
     */
    public boolean firstShowExpired() {
        Log.d("RateUsHelper", "firstShowExpired: lauchcount = " + getLaunchCount() + " dlgshowcount = " +
                getRateDialogShowCount());
        return (getLaunchCount() >= DAY_TO_SHOW_RATE_US_DLG_0
                || getRateDialogShowCount() != 0
                || getLaunchCount() <= 1);
    }

    /**
     * Advances a play counter that stops at 7. An input of 5 returns 6; 6 schedules the dialog 10
     * seconds later and returns 7; 7 or more comes back unchanged, so only the call that crosses
     * to 7 schedules it. This path checks neither the stored show count nor the day count.
     */
    public int showDuringMelodyIfNeeded(final int melodyCount, final FragmentManager fragmentManager) {
        int newMelodyCount = melodyCount;
        if (newMelodyCount < NUM_OF_MELODIES_TO_PLAY_BEFORE_RATE_DLG) {
            if (newMelodyCount == (NUM_OF_MELODIES_TO_PLAY_BEFORE_RATE_DLG - 1)) {
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, normally the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRateUsDialog(fragmentManager);
                    }
                }, 10000);
                newMelodyCount = NUM_OF_MELODIES_TO_PLAY_BEFORE_RATE_DLG;
            } else {
                newMelodyCount++;
            }
        }
        return newMelodyCount;
    }

    public void rate() {
        goToMarket(App.getAppContext());
        // Saving the limit makes the first check in shouldShowDialog fail from now on.
        setRateDialogShowCount(MAX_TIMES_TO_SHOW_RATE_US_DLG);
    }

    public void showIfNeeded(final FragmentManager fragmentManager) {
        if (shouldShowDialog()) {
            showRateUsDialog(fragmentManager);
        }
    }

    /**
     * when we just show rate us dialog
     */
    public void dialogJustShown() {
        // showRateUsDialog does not count shows itself, so the dialog side must call this to move
        // the count toward the limit.
        setRateDialogShowCount(getRateDialogShowCount() + 1);
    }

    private boolean shouldShowDialog() {
        boolean retVal = false;
        // Once the limit is reached, neither the decision nor the stored day data changes.
        if (getRateDialogShowCount() < MAX_TIMES_TO_SHOW_RATE_US_DLG) {
            // Uses the count from before this call's increment: a stored 5 on a new day returns
            // true and becomes 6, so a later call on the same day returns false.
            if (isRateDay(getLaunchCount()) && !isTodayMillis(getLastLaunchDate())) {
                retVal = true;
            }
            // A stored default of 0 never falls on today, so the first call counts day 1.
            if (!isTodayMillis(getLastLaunchDate())) {
                setLastLaunchDate(System.currentTimeMillis());
                setLaunchCount(getLaunchCount() + 1);
            }
        }
        return retVal;
    }

    public void showRateUsDialog(final FragmentManager fragmentManager) {
        try {
            RateUsDlgFragment dialogFragment = new RateUsDlgFragment();
            // Any exception thrown by show is logged and swallowed, so callers never see a
            // failure.
            dialogFragment.show(fragmentManager, "rate_us");
        } catch (Exception e) {
            Log.e("RateUsHelper", "error while showing rate dialog", e);
        }
    }

    private boolean isRateDay(int days) {
        return days == DAY_TO_SHOW_RATE_US_DLG_0 ||
                days == DAY_TO_SHOW_RATE_US_DLG_1 ||
                days == DAY_TO_SHOW_RATE_US_DLG_2;
    }

    private boolean isTodayMillis(long lastLaunchDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastLaunchDate);
        return isToday(cal);
    }

    private boolean isToday(Calendar date) {
        return (isSameDay(Calendar.getInstance(), date));
    }

    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Compares calendar fields in the default time zone, so a new day begins at local
        // midnight.
        return (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    private int getLaunchCount() {
        return PreferenceHelper.getInstance().getInt("launch_count", 0);
    }

    private void setLaunchCount(final int launchCount) {
        PreferenceHelper.getInstance().putInt("launch_count", launchCount);
    }

    private int getRateDialogShowCount() {
        return PreferenceHelper.getInstance().getInt("rate_dialog_show_count", 0);
    }

    private void setRateDialogShowCount(final int showDialogCount) {
        PreferenceHelper.getInstance().putInt("rate_dialog_show_count", showDialogCount);
    }

    private long getLastLaunchDate() {
        return PreferenceHelper.getInstance().getLong("last_launch_date", 0);
    }

    private void setLastLaunchDate(final long lastLaunchDate) {
        PreferenceHelper.getInstance().putLong("last_launch_date", lastLaunchDate);
    }

    /**
     * Needs no instance. The market: scheme addresses an installed store app; when none handles
     * it, the ActivityNotFoundException is only logged.
     */
    public static void goToMarket(Context context) {
        String packageName = context.getPackageName();
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Log.e("RateUsHelper", "no application opens the store link", e);
        }
    }
}
