/*
 * Shows ringback categories as swipeable pages in a ViewPager, loading them through a chain of
 * asynchronous requests: a server ping, then a timestamp check that picks either a fresh category
 * download or the on-disk cache. Each request handle is kept in loader so that retryLoading and
 * onDestroy can cancel the one in flight. Once categories arrive, showCategories builds the
 * adapter, keeps the activity title in step with the selected page, shifts page backgrounds while
 * swiping and may run a swipe hint; loadMissingMelodies then queues item requests for categories
 * with nothing in the memory cache. The fragment also reacts to the action bar, the category logo
 * and the category list dialog.
 */
package com.melnerel.android.rbt.fragment;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.activity.MainActivity;
import com.melnerel.android.rbt.data.DataHelper;
import com.melnerel.android.rbt.data.MemoryCacheManager;
import com.melnerel.android.rbt.data.adapter.CategoryFragmentAdapter;
import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.CategoryList;
import com.melnerel.android.rbt.data.model.DataResponse;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.data.model.Timestamp;
import com.melnerel.android.rbt.mediaplayer.Player;
import com.melnerel.android.rbt.util.CompatibilityUtils;
import com.melnerel.android.rbt.util.FSHelper;
import com.melnerel.android.rbt.util.Log;
import com.melnerel.android.rbt.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class ContentFragment extends Fragment implements CategoryFragment.OnCategoryLogoClickListener, CategoryListFragment.OnCategorySelectedListener, CustomActionBar.ActionListener {
    private static final String TAG = "ContentFragment";

    private ProgressBar progressBar;
    private TextView statusText;
    private ViewPager viewPager;
    /**
     * The swipe hint image and its animator exist only while the first-run hint runs;
     * hintAnimating is set by showFirstRunAnimation and cleared on the first drag.
     */
    ImageView swipeHint;
    /**
     * Background returned by the splash dialog in showLoading; showCategories passes it to the
     * adapter only when it is above zero, otherwise pages get a null drawable.
     */
    private int backgroundResId;
    ValueAnimator hintAnimator;
    boolean hintAnimating = false;

    /**
     * Half the screen width in pixels, computed lazily on the first scroll callback; zero means
     * not yet measured.
     */
    int halfPageWidth = 0;

    CategoryFragmentAdapter adapter;
    /**
     * Holds only the most recently started request, which is the one cancelled by retryLoading and
     * onDestroy.
     */
    private DataHelper.AsyncLoader loader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        statusText = (TextView) view.findViewById(R.id.statusText);
        // The status text is visible only with an error message, so a tap on it restarts the whole
        // load chain.
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLoading();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        swipeHint = (ImageView) view.findViewById(R.id.swipe_animation);
        // Keeps up to five pages on each side of the current one alive, so neighbouring category
        // fragments are not recreated while swiping.
        viewPager.setOffscreenPageLimit(5);

        // The fragment receives action bar clicks only when hosted by MainActivity and the bar
        // fragment is a MainActionBar; in any other host those clicks never arrive here.
        if (getActivity() instanceof MainActivity) {

            final MainActivity activity = (MainActivity) this.getActivity();
            Fragment actionBarFragment = activity.getSupportFragmentManager().findFragmentById(R.id.custom_action_bar);
            if (actionBarFragment != null && actionBarFragment instanceof MainActionBar) {
                ((MainActionBar) actionBarFragment).setActionListener(this);
            }
        }

        // A fresh start runs the full network chain; a recreated fragment goes to the disk cache,
        // which itself falls back to the network when empty.
        if (savedInstanceState == null) {
            startLoading();
        } else {
            loadCachedCategories();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the pending request and stops the infinitely repeating hint animator so neither
        // keeps running after the fragment is gone.
        if (loader != null) {
            loader.cancel();
        }
        if (hintAnimator != null) {
            hintAnimator.cancel();
        }

        viewPager.clearOnPageChangeListeners();
    }

    private void startLoading() {
        showLoading();
        checkServer();
    }

    /**
     * First step of the chain: only a successful ping response leads on to checkTimestamp; a
     * thrown error and a failed or missing response get different messages.
     */
    private void checkServer() {
        loader = DataHelper.async().load("https://api.ringback.example/android/2.0/app/_ping?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET").as(new TypeToken<DataResponse<Void>>() {
        }).setCallback(new DataHelper.LoaderListener<DataResponse<Void>>() {
            @Override
            public void onComplete(Exception e, DataResponse<Void> result) {
                onServerChecked(e, result);
            }

            public void onServerChecked(Exception e, DataResponse<Void> response) {
                if (e != null) {
                    Log.e(TAG, "Error while checking server access", e);
                    showError(R.string.server_ping_error);
                } else if (response == null || !response.isSuccess()) {
                    showError(R.string.internal_service_unavailable);
                } else {
                    checkTimestamp();
                }
            }
        });
    }

    /**
     * Compares the server's category timestamp with the one stored after the last download to
     * decide whether the cached categories are still current.
     */
    final void checkTimestamp() {
        loader = DataHelper.async().load("https://api.ringback.example/android/2.0/app/rbt/timestamp?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET").as(new TypeToken<DataResponse<Timestamp>>() {
        }).setCallback(new DataHelper.LoaderListener<DataResponse<Timestamp>>() {
            @Override
            public void onComplete(Exception e, DataResponse<Timestamp> result) {
                onTimestampReceived(e, result);
            }

            public void onTimestampReceived(Exception e, final DataResponse<Timestamp> response) {
                if (e != null) {
                    Log.e(TAG, "Error while getting timestamp", e);
                    showError(R.string.server_ping_error);
                } else if (response == null || !response.isSuccess() || response.data == null) {
                    showError(R.string.internal_service_unavailable);
                } else {
                    // An empty stored value never matches a server date, so the first launch and
                    // any earlier failed download both force a fresh fetch.
                    final String txt = PreferenceHelper.getInstance().getString("categories_timestamp", "");
                    if (!txt.equals(response.data.dateString)) {
                        loadCategories2();
                        // The new timestamp is stored before the download finishes;
                        // loadCategories2 resets it to empty on failure so a later check does not
                        // wrongly trust the cache.
                        PreferenceHelper.getInstance().putString("categories_timestamp", response.data.dateString);
                    } else {
                        loadCachedCategories();
                    }
                }

            }
        });
    }

    /**
     * Reads categories from disk; a null or empty result falls through to a network download
     * rather than showing an empty pager.
     */
    final void loadCachedCategories() {
        Log.d(TAG, "loadCachedCategories");

        showLoading();

        FSHelper fs = FSHelper.getInstance();
        List<Category> categories = fs.loadCategories();

        if (categories != null && !categories.isEmpty()) {
            Log.v(TAG, "Categories were loaded from CACHE: count = " + categories.size());
            MemoryCacheManager.instance().setCategoryList(categories);
            showCategories(categories);
            loadMissingMelodies(categories);
            WaitingDialogManager.getInstance().dismissDialog();
        } else {
            loadCategories2();
        }
    }

    /**
     * Downloads the category pages; only a non-empty category list counts as success, anything
     * else clears the stored timestamp and shows an error.
     */
    final void loadCategories2() {
        String url = "https://api.ringback.example/android/2.0/app/rbt/pages?os_type=ANDROID";
        // credentials are appended after logging so they never reach the log
        Log.d(TAG, "loadCategories: url = " + url);

        showLoading();

        loader = DataHelper.async().load(url + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET").as(new TypeToken<DataResponse<CategoryList>>() {
        }).setCallback(new DataHelper.LoaderListener<DataResponse<CategoryList>>() {
            @Override
            public void onComplete(Exception e, DataResponse<CategoryList> result) {
                onCategoriesLoaded(e, result);
            }

            public void onCategoriesLoaded(Exception e, DataResponse<CategoryList> response) {
                if (e != null) {
                    Log.e(TAG, "Error while loading categories", e);
                    PreferenceHelper.getInstance().putString("categories_timestamp", "");
                    showError(R.string.server_ping_error);
                } else if (response == null || !response.isSuccess() || response.data == null || response.data.rbt == null || response.data.rbt.isEmpty()) {
                    PreferenceHelper.getInstance().putString("categories_timestamp", "");
                    showError(R.string.internal_service_unavailable);
                } else {
                    Log.v(TAG, "Categories were loaded: " + (response.data != null && response.data.rbt != null ? "count = " + response.data.rbt.size() : " null!"));
                    // On success the list is shown, written to disk for a later launch whose
                    // timestamp matches, and put in the memory cache before melodies are
                    // requested.
                    showCategories(response.data.rbt);

                    FSHelper fs = FSHelper.getInstance();
                    fs.saveCategories(response.data.rbt);

                    MemoryCacheManager.instance().setCategoryList(response.data.rbt);
                    loadMissingMelodies(response.data.rbt);
                    WaitingDialogManager.getInstance().dismissDialog();
                }
            }
        });
    }

    /**
     * For every category with no melodies in the memory cache, queues a request for its first page
     * of items; the waiting dialog is dismissed here only when nothing had to be requested.
     */
    private void loadMissingMelodies(List<Category> categories) {
        boolean async = false;

        for (final Category category : categories) {
            ArrayList<Item> categoryMelodies = MemoryCacheManager.instance().getMelodies(category);

            if (categoryMelodies == null || categoryMelodies.size() == 0) {
                int skip = 0;
                int limit = 10;
                // With skip 0 and limit 10, category id 42 produces a path ending in /42/0/10, so
                // only the first ten items of each category are fetched.
                String url = String.format("https://api.ringback.example/android/rbt/items/%d", category.id) + String.format("/%d/%d", skip, limit);
                // Requests go through the queued loader, and each one replaces the handle in
                // loader, so only the last of them can be cancelled later.
                loader = DataHelper.asyncQueue().load(url).as(new TypeToken<List<Item>>() {
                }).setCallback(new DataHelper.LoaderListener<List<Item>>() {
                    @Override
                    public void onComplete(Exception e, List<Item> result) {
                        onMelodiesLoaded(e, result);
                    }

                    public void onMelodiesLoaded(Exception e, List<Item> response) {
                        if (e != null) {
                            Log.e(TAG, "Error while loading category melodies", e);
                        }

                        MemoryCacheManager.instance().addMelodies(category, response);
                    }
                });

                async = true;
            }
        }

        if (!async) {
            WaitingDialogManager.getInstance().dismissDialog();
        }
    }

    /**
     * Expects a non-empty list, since the title is taken from the first category; both callers
     * check this before calling.
     */
    final void showCategories(final List<Category> categories) {
        showContent();

        Drawable d = backgroundResId > 0 ? CompatibilityUtils.getDrawable(getActivity(), backgroundResId) : null;

        // The adapter is rebuilt on every load, and setCurrentItem starts at the adapter's first
        // shown page rather than at position zero.
        adapter = new CategoryFragmentAdapter(getChildFragmentManager(), categories, this, d);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(adapter.getFirstShownPage(), false);
        restoreTitle(categories.get(0));
        // The first-run hint runs until the user drags the pager once, which stores false for this
        // preference.
        if (PreferenceHelper.getInstance().getBoolean("show_first_run_tab_animation", true)) {
            showFirstRunAnimation();
        }

        // Clears earlier listeners first so a reload after retry does not stack a second set of
        // scroll callbacks.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                CategoryFragment currentFragment = adapter.getFragmentByIndex(position);
                CategoryFragment nextFragment = adapter.getFragmentByIndex(position + 1);

                // Measured once on the first scroll; for a 1080-pixel-wide screen halfPageWidth
                // becomes 540.
                if (halfPageWidth == 0) {
                    halfPageWidth = getResources().getDisplayMetrics().widthPixels;
                    halfPageWidth /= 2;
                }

                // The offset is applied only when both the current and the next fragment are
                // available; with halfPageWidth 540 and positionOffset 0.25, the current
                // background moves 135 and the next one -405.
                if (currentFragment != null && nextFragment != null) {
                    int offsetCurrent = Math.round(halfPageWidth * positionOffset);
                    int offsetNext = Math.round(halfPageWidth * -1 * (1 - positionOffset));

                    currentFragment.setBackgroundImageOffsetX(offsetCurrent);
                    nextFragment.setBackgroundImageOffsetX(offsetNext);
                }
            }

            @Override
            public void onPageSelected(int tabPosition) {

                // Any melody still playing from the previous page is stopped when a new page
                // becomes selected.
                Player.getInstance().getFromHandler().sendEmptyMessage(Player.STOP_PLAYING);

                // The pager position is mapped back to an index in the category list before that
                // category's title is shown.
                int categoryIndex = adapter.getRealIndexByPosition(tabPosition);
                restoreTitle(categories.get(categoryIndex));

                Log.d(TAG, "Selected page = " + tabPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // The first drag while the hint runs hides it, stops the animator and
                        // stores the preference so the hint is not shown on later loads.
                        if (hintAnimating) {
                            hintAnimating = false;
                            swipeHint.setVisibility(View.GONE);
                            hintAnimator.cancel();
                            PreferenceHelper.getInstance().putBoolean("show_first_run_tab_animation", false);
                        }
                }
            }
        });
    }

    /**
     * Only MainActivity can take the title; in any other host this does nothing.
     */
    private void restoreTitle(Category category) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).restoreActionBarTitle(category);
        }
    }

    private void showFirstRunAnimation() {
        // animate swipe hint

        hintAnimating = true;
        swipeHint.setVisibility(View.VISIBLE);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) swipeHint.getLayoutParams();

        // Animates the hint's right margin between the two dimension values and back, repeating
        // until cancelled, for 1600 ms each way.
        hintAnimator = ValueAnimator.ofInt(getResources().getDimensionPixelSize(R.dimen.hint_margin), getResources().getDimensionPixelSize(R.dimen.hint_margin_inner));
        hintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.rightMargin = (Integer) animation.getAnimatedValue();
                // Changing the margin in place has no visible effect until a new layout pass is
                // requested.
                swipeHint.requestLayout();
            }
        });
        hintAnimator.setRepeatCount(ValueAnimator.INFINITE);
        hintAnimator.setRepeatMode(ValueAnimator.REVERSE);
        hintAnimator.setDuration(1600).start();
    }

    /**
     * Hides the pager and error text and shows the splash dialog and progress bar, keeping the
     * background resource the dialog returns.
     */
    private void showLoading() {
        backgroundResId = WaitingDialogManager.getInstance().showSplashDialog(getActivity(),false);
        setContentVisible(false);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the message in the clickable status text and dismisses the waiting dialog so the error
     * is not hidden behind it.
     */
    private void showError(@StringRes int errorRes) {
        setContentVisible(false);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(errorRes));
        WaitingDialogManager.getInstance().dismissDialog();
    }

    private void showContent() {
        setContentVisible(true);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.INVISIBLE);
    }

    private void setContentVisible(boolean visible) {
        // INVISIBLE keeps the pager's layout space while it is hidden.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        viewPager.setVisibility(visibility);
    }

    /**
     * Cancels the request held in loader before starting again from the server ping.
     */
    final void retryLoading() {
        if (loader != null) {
            loader.cancel();
        }

        startLoading();
    }

    private void showCategoryList(ArrayList<String> categories, int currentIndex) {
        CategoryListFragment dialogFragment = CategoryListFragment.newInstance(categories, currentIndex);
        dialogFragment.setOnCategorySelectedListener(this);

        FragmentManager manager = getFragmentManager();
        // Replaces whatever is in the category_list container and adds the change to the back
        // stack, so Back removes the list again.
        manager.beginTransaction().replace(R.id.category_list, dialogFragment).addToBackStack("main").commit();
    }

    /**
     * Does nothing before categories are shown; otherwise moves to the first page whose item id
     * matches, and leaves the pager alone when that page is already current.
     */
    public void showCategoryWithId(int categoryId) {
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); ++i) {
            int categoryIdInList = adapter.getItemId(i).intValue();
            if (categoryIdInList == categoryId) {
                if (viewPager.getCurrentItem() != i) {
                    viewPager.setCurrentItem(i);
                }
                break;
            }
        }
    }

    @Override
    public void onCategorySelected(int position) {
        // Current position minus its real index gives the base position, then the chosen index is
        // added; with current item 7 and real index 2 the base is 5, so choosing category 4 moves
        // to 9.
        viewPager.setCurrentItem(viewPager.getCurrentItem() - adapter.getRealIndexByPosition(viewPager.getCurrentItem()) + position);
    }

    @Override
    public void onCategoryLogoClicked() {
        // The list gets the titles plus the real index of the current page, matching what
        // onCategorySelected expects back.
        showCategoryList(adapter.getTitleArray(), adapter.getRealIndexByPosition(viewPager.getCurrentItem()));
    }

    @Override
    public void onAnimationStarted(int actionId) {}

    @Override
    public void onAnimationEnded(int actionId) {}

    @Override
    public void onActionClick(int actionId) {
        switch (actionId) {
            // A tap on the title scrolls the visible page's list smoothly to the top, unless the
            // first row is already visible with its top at zero.
            case R.id.action_bar_title:
                View child = viewPager.getFocusedChild();
                if (child != null) {
                    ListView list = (ListView) child.findViewById(R.id.lv_items);
                    if (list != null && (list.getFirstVisiblePosition() != 0 || (list.getChildAt(0) != null && list.getChildAt(0).getTop() != 0))) {
                        list.smoothScrollToPositionFromTop(0, 0);
                    }
                }
                break;
            default:
                // All other action ids are handed to MainActivity when that is the host.
                if (getActivity() instanceof  MainActivity) {
                    ((MainActivity) getActivity()).onActionClick(actionId);
                }
                break;
        }
    }

    @Override
    public void onExtendedAction(int actionId, Bundle actionExtra) {}
}
