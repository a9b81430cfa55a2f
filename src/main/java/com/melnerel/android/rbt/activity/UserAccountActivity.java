/*
 * Shows the user's account in two tabs that share one layout. The tab bar toggles the visibility
 * of the melodies container and the about container rather than swapping fragments. On a fresh
 * start it adds the about fragment, starts loading purchased melodies and picks a first screen
 * from the token alone. onUserMelodiesLoaded later picks the final screen from the token, the
 * subscription state and the melody list. showScreen replaces the melodies fragment only when the
 * chosen screen changes.
 */
package com.melnerel.android.rbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.data.PurchaseHelper;
import com.melnerel.android.rbt.data.PurchasedMelodiesManager;
import com.melnerel.android.rbt.data.model.PurchasedMelodyDetailed;
import com.melnerel.android.rbt.fragment.AboutFragment;
import com.melnerel.android.rbt.fragment.IPermissionRequestResultListener;
import com.melnerel.android.rbt.fragment.NoPurchasedMelodiesFragment;
import com.melnerel.android.rbt.fragment.NoPurchasedMelodiesFragment.ScreenType;
import com.melnerel.android.rbt.fragment.PurchasedMelodiesListFragment;
import com.melnerel.android.rbt.util.PreferenceHelper;

import java.util.ArrayList;

/**
 * Личный кабинет: вкладка мелодий (список купленных или экран без мелодий) и вкладка "О приложении"
 */
public class UserAccountActivity extends FragmentActivity implements IPermissionRequestResultListener,
        PurchasedMelodiesManager.IPurchasedMelodiesLoadingListener {

    /**
     * Fragment that registered for permission results; only the latest one is kept.
     */
    private Fragment permissionResultListener;

    private TextView melodiesTab, aboutTab;

    // Показанный экран вкладки мелодий: null - список купленных мелодий
    private ScreenType screenType;
    /**
     * Needed because a null screenType is itself a valid screen (the list), so null alone cannot
     * mean that nothing has been shown yet.
     */
    private boolean screenShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account_activity);

        melodiesTab = (TextView) findViewById(R.id.account_tab_melodies);
        aboutTab = (TextView) findViewById(R.id.account_tab_about);
        melodiesTab.setText(R.string.account_tab_melodies);
        aboutTab.setText(R.string.account_tab_about);
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click that is not on the about tab selects the melodies tab.
                selectTab(v == aboutTab);
            }
        };
        melodiesTab.setOnClickListener(tabListener);
        aboutTab.setOnClickListener(tabListener);
        // Runs on every creation, including recreation, so the melodies tab is selected again
        // after recreation.
        selectTab(false);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.account_about, AboutFragment.newInstance())
                    .commit();

            PurchasedMelodiesManager.instance().loadData(this);
            // Without a token, the not-authorized screen is shown at once. With a token, the
            // purchased list is shown until loading ends and onUserMelodiesLoaded chooses again.
            showScreen(PreferenceHelper.getToken(this) == null ? ScreenType.ST_NOT_AUTHORIZED : null);
        }
    }

    private void selectTab(boolean about) {
        melodiesTab.setAlpha(about ? 0.5f : 1.0f);
        aboutTab.setAlpha(about ? 1.0f : 0.5f);
        findViewById(R.id.account_melodies).setVisibility(about ? View.GONE : View.VISIBLE);
        findViewById(R.id.account_about).setVisibility(about ? View.VISIBLE : View.GONE);
    }

    private void showScreen(ScreenType type) {
        // Skips the transaction when the same screen is already shown; for example, two calls of
        // showScreen(null) replace the fragment only once.
        if (screenShown && type == screenType) {
            return;
        }
        screenShown = true;
        screenType = type;

        Fragment fragment = type == null ? PurchasedMelodiesListFragment.newInstance() : NoPurchasedMelodiesFragment.newInstance(type);
        // commitAllowingStateLoss lets the replace go through even after the activity state has
        // been saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.account_melodies, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Вызывается фрагментами вкладки мелодий: по окончании загрузки выбирает экран по состоянию аккаунта
     */
    @Override
    public void onUserMelodiesLoaded(ArrayList<PurchasedMelodyDetailed> melodies) {
        PurchasedMelodiesManager manager = PurchasedMelodiesManager.instance();
        // Ignores calls that arrive while a load is still running, so the screen is chosen only
        // from finished data.
        if (manager.isLoadingData()) {
            return;
        }

        // Checked in order: no token, then not subscribed, then an empty list. Only a subscribed
        // user with at least one melody gets the list screen (null).
        if (PreferenceHelper.getToken(this) == null) {
            showScreen(ScreenType.ST_NOT_AUTHORIZED);
        } else if (!manager.isUserSubscribed()) {
            showScreen(ScreenType.ST_AUTHORIZED_NOT_SUBSCRIBED);
        } else if (manager.getPurchasedMelodies().isEmpty()) {
            showScreen(ScreenType.ST_SUBSCRIBED_NO_MELODIES);
        } else {
            showScreen(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that PurchaseHelper can deliver auth results started from this screen.
        PurchaseHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setPermissionResultListener(Fragment listener) {
        permissionResultListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same forwarding rule as MainActivity: only codes 10, 11 and 102, and only to a
        // registered fragment.
        if (permissionResultListener != null && (requestCode == 10 || requestCode == 11 || requestCode == 102)) {
            permissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
