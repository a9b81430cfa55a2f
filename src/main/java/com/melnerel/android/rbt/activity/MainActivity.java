/*
 * Hosts the main screen and routes events to the parts that handle them. On a fresh start,
 * onCreate adds the action bar and catalogue fragments, requests the banner, records the
 * first-start time, refreshes the push registration, may show the rate prompt and handles a
 * notification intent. Activity results go to the social networks manager and PurchaseHelper.
 * Permission results for three request codes go to the fragment that registered, and back presses
 * go to a registered listener. Category fragments store a title alpha per category id, and the
 * activity shows a category's name with that alpha in the action bar fragment.
 */
package com.melnerel.android.rbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.BannerItemHelper;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.PurchaseHelper;
import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.PushMessageMelodyItem;
import com.melnerel.android.rbt.fragment.ContentFragment;
import com.melnerel.android.rbt.fragment.IPermissionRequestResultListener;
import com.melnerel.android.rbt.fragment.MainActionBar;
import com.melnerel.android.rbt.fragment.PushMessageDialogFragment;
import com.melnerel.android.rbt.fragment.SearchListFragment;
import com.melnerel.android.rbt.gcm.NotificationManager;
import com.melnerel.android.rbt.gcm.RegistrationIdManager;
import com.melnerel.android.rbt.share.SocialNetworksManager;
import com.melnerel.android.rbt.ui.OnBackPressedListener;
import com.melnerel.android.rbt.util.PreferenceHelper;
import com.melnerel.android.rbt.util.RateUsHelper;
import com.melnerel.android.rbt.util.StatisticsEvents;
import com.melnerel.statisticslib.Statistics;

/**
 * Главный экран: ActionBar, каталог категорий (ContentFragment), список категорий и поиск
 */
public class MainActivity extends FragmentActivity implements IPermissionRequestResultListener {

    /**
     * Set by a fragment through setOnBackPressedListener; while it is null, back presses go
     * straight to the framework.
     */
    private OnBackPressedListener onBackPressedListener;
    /**
     * Fragment that asked for a runtime permission and receives the forwarded result; only one is
     * held, and a later registration replaces the earlier one.
     */
    private Fragment permissionResultListener;

    // Прозрачность заголовка ActionBar для каждой категории (по id)
    private final SparseArray<Float> titleAlphas = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SocialNetworksManager.getInstance().initSocialNetworks(getApplicationContext());

        // Only on a fresh launch: after recreation the fragment manager restores both fragments
        // itself, so adding them again would stack duplicates, and the one-time startup work is
        // skipped as well.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.custom_action_bar, new MainActionBar())
                    .add(R.id.content_container, new ContentFragment())
                    .commit();
            BannerItemHelper.receiveInfo();

            // 0 is the default for a missing key, so the first-start time is written once and kept
            // on later launches.
            if (PreferenceHelper.getInstance().getLong(PreferenceHelper.KEY_FIRST_START_DATE, 0) == 0) {
                PreferenceHelper.getInstance().putLong(PreferenceHelper.KEY_FIRST_START_DATE, System.currentTimeMillis());
            }
            new RegistrationIdManager().updateRegistrationId(this);
            RateUsHelper.getInstance().showIfNeeded(getSupportFragmentManager());
            handleNotificationIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this intent rather than the one that first launched the activity.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Открытие мелодии из push-уведомления (действия "Открыть" и "Установить")
     */
    private void handleNotificationIntent(Intent intent) {
        // Runs for every incoming intent, including a plain launch, so a shown notification is
        // dismissed even when the intent carries no melody.
        new NotificationManager().dismissNotification(this);

        String action = intent.getAction();
        String melodyItemJson = intent.getStringExtra(RegistrationIdManager.EXTRA_MELODY_ITEM_JSON);
        // Needs both the JSON extra and one of the two notification actions; a launcher intent has
        // neither and is ignored. The dialog's last argument is true only for ACTION_PURCHASE.
        if (melodyItemJson != null && (NotificationManager.ACTION_OPEN.equals(action) || NotificationManager.ACTION_PURCHASE.equals(action))) {
            PushMessageMelodyItem item = GsonHelper.getDefaultGson().fromJson(melodyItemJson, PushMessageMelodyItem.class);
            PushMessageDialogFragment.newInstance(item, StatisticsEvents.EVENT_PARAM_LOCATION_PUSH_NOTIFICATION,
                    NotificationManager.ACTION_PURCHASE.equals(action)).show(getSupportFragmentManager(), "push_message");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with close in onStop, so the statistics session covers the time the screen is
        // visible.
        Statistics.getInstance().open(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Statistics.getInstance().close(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SocialNetworksManager.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SocialNetworksManager.getInstance().onActivityPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both handlers; PurchaseHelper acts only on the auth library's
        // request code.
        SocialNetworksManager.getInstance().processOnActivityResultEvent(requestCode, resultCode, data);
        PurchaseHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setPermissionResultListener(Fragment listener) {
        permissionResultListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request codes 10, 11 and 102 are forwarded, and only when a fragment has
        // registered; any other code stops at the framework.
        if (permissionResultListener != null && (requestCode == 10 || requestCode == 11 || requestCode == 102)) {
            permissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // The listener runs only when it allows it, and super.onBackPressed runs in every case
        // afterwards, so the listener adds work before the normal back handling rather than
        // replacing it.
        if (onBackPressedListener != null && onBackPressedListener.allowBackPress()) {
            onBackPressedListener.onBackPressed();
        }
        super.onBackPressed();
    }

    public void onActionClick(int actionId) {
        switch (actionId) {
            case R.id.settings_button:
                startActivity(new Intent(this, UserAccountActivity.class));
                break;
            case R.id.search_button:
                // The search list gets its own container and is put on the back stack under
                // "main", so Back pops it and leaves the catalogue underneath.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.search_container, new SearchListFragment())
                        .addToBackStack("main")
                        .commit();
                break;
        }
    }

    private MainActionBar getMainActionBar() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.custom_action_bar);
        // Null when the container holds no fragment or one of another type, for example before the
        // transaction committed in onCreate has executed.
        return fragment instanceof MainActionBar ? (MainActionBar) fragment : null;
    }

    /**
     * Запоминает прозрачность заголовка для категории, не меняя текущий заголовок
     */
    public void setActionBarTitleAlphaForCategory(Category category, float alpha) {
        // Keyed by category.id, so a later value for the same id overwrites the earlier one.
        titleAlphas.put(category.id, alpha);
    }

    public void updateActionBarTitle(Category category, float alpha) {
        // Stores the value first and then restores it, so the title shows the alpha just passed.
        setActionBarTitleAlphaForCategory(category, alpha);
        restoreActionBarTitle(category);
    }

    /**
     * Показывает в ActionBar название категории с запомненной для неё прозрачностью
     */
    public void restoreActionBarTitle(Category category) {
        MainActionBar actionBar = getMainActionBar();
        if (actionBar != null) {
            actionBar.setTitleText(category.name);
            // A category with no stored alpha gets 0.0f. For example, updateActionBarTitle(c,
            // 0.4f) stores 0.4 under c.id and shows c.name at 0.4, and a later
            // restoreActionBarTitle(c) shows it at 0.4 again.
            actionBar.setTitleAlpha(titleAlphas.get(category.id, 0.0f));
        }
    }
}
