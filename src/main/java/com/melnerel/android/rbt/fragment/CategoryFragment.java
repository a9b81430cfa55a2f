/*
 * Shows one category's items as a paginated list over a background image. The image blurs as the
 * list scrolls and scales when the list is pulled past its top. newInstance stores the category as
 * JSON plus a banner flag. onCreateView reads them, loads the screen-sized background and adds a
 * header showing the category name. onViewCreated adds the progress footer and list listeners.
 * onActivityCreated builds the ItemPaginationAdapter and calls fillList, which onDataSetChanged
 * calls again so the adapter is attached once it has data. Scroll callbacks drive header alpha,
 * next-page loading and blur, and onStart/onStop attach and clear the overscroll handlers.
 */
package com.melnerel.android.rbt.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnerel.android.rbt.R;
import com.melnerel.android.rbt.activity.MainActivity;
import com.melnerel.android.rbt.data.BannerItemHelper;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.MemoryCacheManager;
import com.melnerel.android.rbt.data.adapter.AbstractPaginationAdapter.DataSetChangeListener;
import com.melnerel.android.rbt.data.adapter.AbstractPaginationAdapter.PaginationRequest;
import com.melnerel.android.rbt.data.adapter.ItemPaginationAdapter;
import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.Item;
import com.melnerel.android.rbt.ui.OverscrollView;
import com.melnerel.android.rbt.util.CompatibilityUtils;
import com.melnerel.android.rbt.util.ImageBlurringUtils;
import com.melnerel.android.rbt.util.Log;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import unnamed.MelodyPlayClickListener;

public class CategoryFragment extends Fragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DataSetChangeListener {

    private ListView listView;
    private ImageView backgroundView;
    OverscrollView overscrollView;

    private static final String KEY_CATEGORY_JSON = "category_json";
    private static final String KEY_SHOW_BANNER = "show_banner";

    private ItemPaginationAdapter itemAdapter;

    private View headerView;
    private MainActionBar actionBar;

    private View footerView;
    private ProgressBar progressBar;

    /**
     * Captured from backgroundView on the first blur or scale. It is the source bitmap for every
     * blur, and originalDrawable is what resetBackground restores.
     */
    private Bitmap originalBitmap;
    private Drawable originalDrawable;
    /**
     * Last blur radius requested. The value -1 means none has been requested yet, and
     * resetBackground sets it to 0, so any later positive blur differs and is applied.
     */
    private float appliedBlur = -1.0f;

    private Drawable defaultBackground;

    private Category category;

    /**
     * Background scale added per pixel of overscroll; it is set in setupOverscroll.
     */
    private float overscrollScale;

    private boolean showBanner = false;

    public static CategoryFragment newInstance(Category category, boolean showBanner) {

        CategoryFragment fragment = new CategoryFragment();
        // The flag is set on the instance and also stored in the arguments; onCreateView reads it
        // back from the arguments, so a recreated fragment keeps it.
        fragment.setShowBanner(showBanner);

        Bundle args = new Bundle();
        args.putString(KEY_CATEGORY_JSON, GsonHelper.getDefaultGson().toJson(category));
        args.putBoolean(KEY_SHOW_BANNER, showBanner);
        fragment.setArguments(args);
        return fragment;
    }

    public CategoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CategoryFragment", "onCreateView: this = " + this + " savedInstanceState = " + savedInstanceState);
        View view = inflater.inflate(R.layout.fr_category_layout, container, false);

        backgroundView = (ImageView) view.findViewById(R.id.iv_background);
        listView = (ListView) view.findViewById(R.id.lv_items);
        progressBar = (ProgressBar) view.findViewById(R.id.list_progress_bar);
        overscrollView = (OverscrollView) view.findViewById(R.id.list_scroll_view);
        // important!!!
        // All views using are defined. Don't return view before completing this section.

        Bundle args = getArguments();
        // Arguments are read without a null check; newInstance always sets them.
        String categoryJson = args.getString(KEY_CATEGORY_JSON);
        category = GsonHelper.getDefaultGson().fromJson(categoryJson, Category.class);
        showBanner = args.getBoolean(KEY_SHOW_BANNER);

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // The default background stays visible while ImageLoader fetches the image sized to the
        // screen's width and height.
        if (defaultBackground != null) {
            CompatibilityUtils.setViewBackground(backgroundView, defaultBackground);
        }
        ImageLoader.getInstance().displayImage(category.getSizedBackgroundUrl(screenWidth, screenHeight), backgroundView);

        // The header is inflated against listView for its layout params but not attached;
        // addHeaderView makes it list position 0, which later position math relies on.
        headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.row_category_header_layout, listView, false);
        TextView logoTextView = (TextView) headerView.findViewById(R.id.lb_category_logo_text);
        logoTextView.setText(category.name);
        listView.addHeaderView(headerView);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logoClickListener != null) logoClickListener.onCategoryLogoClicked();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("CategoryFragment", "onViewCreated: this = " + this + " savedInstanceState = " + savedInstanceState);
        // The footer is a FrameLayout holding a centered indeterminate spinner. The local
        // progressBar shadows the field, so the field keeps the bar from the layout.
        AbsListView.LayoutParams footerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER);
        FrameLayout rlEndOfList = new FrameLayout(view.getContext());
        rlEndOfList.setLayoutParams(footerLayoutParams);

        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ProgressBar progressBar = new ProgressBar(view.getContext());
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setIndeterminate(true);
        rlEndOfList.addView(progressBar);

        footerView = rlEndOfList;
        // The footer starts invisible; updateFooterVisibility shows it only while the adapter
        // reports a next page.
        footerView.setVisibility(View.INVISIBLE);

        listView.setFooterDividersEnabled(false);
        // The footer is added as not selectable, so tapping it does not reach onItemClick.
        listView.addFooterView(footerView, null, false);

        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("CategoryFragment", "onActivityCreated: category = " + (category == null ? "<NULL>!" : category.id + "(" + category.name + ")"));

        // The base URL ends with the category id; the page suffix format with two integer slots is
        // passed to PaginationRequest alongside it.
        final String baseItemsUrl = String.format("https://catalog.example/android/rbt/items/%d", category.id);
        final String pageUrlFormat = "/%d/%d";
        PaginationRequest paginationRequest = new PaginationRequest(baseItemsUrl, pageUrlFormat);

        Log.d("!!!", "onActivityCreated ShowBanner = " + showBanner);

        itemAdapter = new ItemPaginationAdapter(getActivity(), this.category, paginationRequest, MemoryCacheManager.instance().getHideArtistNamesFlags(), showBanner);
        itemAdapter.setMelodyPlayButtonClickListener(new MelodyPlayClickListener(this.category));
        itemAdapter.setDataSetChangeListener(this);

        // The action bar fragment is looked up in the custom_action_bar container only when hosted
        // by MainActivity, and the category title alpha starts at 0 so the header text is the
        // visible title.
        if (getActivity() instanceof MainActivity) {
            Fragment fragment = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.custom_action_bar);
            if (fragment != null && fragment instanceof MainActionBar) {
                actionBar = (MainActionBar) fragment;
            }

            ((MainActivity) getActivity()).setActionBarTitleAlphaForCategory(this.category, 0.0f);
        }

        fillList();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (overscrollView != null) {
            // The overscroll handlers are attached here and cleared in onStop, so overscroll
            // callbacks only reach this fragment while it is started.
            setupOverscroll();
        }
    }

    @Override
    public void onStop() {
        if (overscrollView != null) {
            overscrollView.setOverscrollListener(null);
            overscrollView.setPtrHandler(null);
        }

        super.onStop();
    }

    private void setupOverscroll() {
        overscrollView.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Refresh completes immediately, so a pull only produces the background scaling
                // and never reloads data.
                overscrollView.refreshComplete();
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pulling by a full screen height adds 0.5 to the scale. For example, with a height of
        // 1920 and an offset of 384, the scale is 1 + 384 × 0.5 / 1920 = 1.1.
        overscrollScale = 0.5f / metrics.heightPixels;
        overscrollView.setOverscrollListener(new OverscrollView.IOverscrollListener() {
            @Override
            public void onOverscroll(int scrollY) {
                scaleBackground(scrollY);
            }
        });
    }

    /**
     * Handles three cases. With an empty adapter, it detaches any adapter, hides the footer, makes
     * the layout's progress bar visible and requests the first page. With data in the adapter but
     * none in the list (no adapter, or a header/footer wrapper around null), it attaches the
     * adapter, updates the footer and dismisses the waiting dialog. Otherwise it does nothing. The
     * listView check covers calls made before the view exists.
     */
    private void fillList() {
        Log.d("CategoryFragment", "fillList adapter" + (itemAdapter == null ? " == null" : ".getCount = " + itemAdapter.getCount()));
        if (listView != null) {
            if (itemAdapter.isEmpty()) {
                listView.setAdapter(null);
                footerView.setVisibility(View.INVISIBLE);
                setProgressVisible(false);
                itemAdapter.loadNextPage();
            }
            else if (listView.getAdapter() == null | (listView.getAdapter() instanceof WrapperListAdapter && ((WrapperListAdapter) listView.getAdapter()).getWrappedAdapter() == null)) {
                // show list only when it will be filled with adapter
                setProgressVisible(true);
                Log.d("CategoryFragment", "fillList: lvItems.setAdapter");
                listView.setAdapter(itemAdapter);
                updateFooterVisibility();
                WaitingDialogManager.getInstance().dismissDialog();
            }
        }
    }

    /**
     * The flag is inverted relative to the bar: true sets it GONE and false sets it VISIBLE.
     */
    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * The radius is 4 per scrolled item, capped at 16: an amount of 3 gives 12, and an amount of 5
     * gives 20, clamped to 16. A new async blur starts only when the radius differs from
     * appliedBlur and no blur is already running. Amounts of 0 or less leave the image unchanged.
     * The cast assumes ImageLoader set a BitmapDrawable.
     */
    private void blurBackground(final int selectedItemScrolledAmount) {
        if (backgroundView == null || backgroundView.getDrawable() == null) return;

        if (originalBitmap == null) {
            originalDrawable = backgroundView.getDrawable();
            originalBitmap = ((BitmapDrawable) backgroundView.getDrawable()).getBitmap();
        }
        if (selectedItemScrolledAmount > 0) {
            float zeroTo1 = 4; // step for ~4 items => 4*4=16
            float blur = zeroTo1 * selectedItemScrolledAmount;
            if (blur > 16) blur = 16;

            if (appliedBlur != blur && !ImageBlurringUtils.getInstance().hasRunningBlurringAsyncProcess()) {
                ImageBlurringUtils.getInstance().setBlurredImageAsync(getActivity(), backgroundView, originalBitmap, blur);
                appliedBlur = blur;
            }
        }
    }

    private void scaleBackground(int offset) {
        if (backgroundView == null || backgroundView.getDrawable() == null) return;

        if (originalBitmap == null) {
            originalDrawable = backgroundView.getDrawable();
            originalBitmap = ((BitmapDrawable) backgroundView.getDrawable()).getBitmap();
        }

        // Both axes use the same factor, so the background grows evenly as the pull deepens.
        float scale = 1 + offset * overscrollScale;
        backgroundView.setScaleX(scale);
        backgroundView.setScaleY(scale);
        // Scaling always shows the unblurred original, so any blur in progress is dropped.
        resetBackground();
    }

    /**
     * Cancelling first keeps a late async result from overwriting the restored drawable. Setting
     * appliedBlur to 0 lets the next positive blur request run again.
     */
    private void resetBackground() {
        // reset blurring processor
        ImageBlurringUtils.getInstance().cancelBlurringAsyncProcess();
        backgroundView.setImageDrawable(originalDrawable);
        appliedBlur = 0;
    }

    /**
     * The text band is one fifth of the header height, and alpha is (header top + band) / band.
     * For a 500 px header, the band is 100: a top of 0 gives 1.0, a top of -40 gives 0.6, and a
     * top of -100 gives 0. Once the header is scrolled off (isFullyScrolled), alpha is 0. The
     * action bar title gets 1 - alpha, but only when it shows this category's name or is empty, so
     * another screen's title is left alone.
     */
    private void updateHeaderAlpha(boolean isFullyScrolled) {
        int headerHeight = headerView.getHeight();
        int textHeight = headerHeight / 5;
        float alpha = 0f;
        if(textHeight > 0 && !isFullyScrolled) {
            int horizon = headerView.getTop() + textHeight;
            alpha = ((float) horizon)/textHeight;
        }

        headerView.setAlpha(alpha);

        if (actionBar != null && getActivity() instanceof MainActivity) {
            String actionBarText = actionBar.getTitleText();
            if (actionBarText != null && (actionBarText.equals(this.category.name) || actionBarText.length() == 0)) {
                ((MainActivity) getActivity()).updateActionBarTitle(this.category, 1 - alpha);
            }
        }
    }

    private void updateFooterVisibility() {
        boolean hasNextPage = itemAdapter.hasNextPage();
        // GONE rather than INVISIBLE, so the footer takes no space once the last page is loaded.
        footerView.setVisibility(hasNextPage ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDataSetChanged() {
        // Empty updates are ignored; the first non-empty update lets fillList attach the adapter.
        if (!itemAdapter.isEmpty()) {
            setProgressVisible(true);

            updateFooterVisibility();

            fillList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a tag are treated as the banner row and open BannerItemHelper's info URL
        // when it is set.
        if (view.getTag() == null) {
            if (BannerItemHelper.getInfoUrl() != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BannerItemHelper.getInfoUrl())));
            }
        }
        else {
            // The adapter maps the row id to a music item position, and 1 is added for the header
            // at list position 0.
            int listPosition = itemAdapter.getMusicItemPosition((int) id) + 1;
            Item item = (Item) this.listView.getItemAtPosition(listPosition);
            Log.d("CategoryFragment", "Item clicked = " + item.title);

            PurchaseDialogFragment.newInstance(this.category, item, "Каталог").show(getFragmentManager(), "purchase");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Once scrolling stops at the very top, any blur is removed.
            if (!listView.canScrollVertically(-1)) {
                resetBackground();
            }

        }
    }

    /**
     * Background blurring effect
     *
     * @param view             {@inheritDoc}
     * @param firstVisibleItem {@inheritDoc}
     * @param visibleItemCount {@inheritDoc}
     * @param totalItemCount   {@inheritDoc}
     * @see #blurBackground(int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(headerView != null) {
            updateHeaderAlpha(firstVisibleItem > 0);
        }

        if(itemAdapter != null && itemAdapter.hasNextPage()){
            // The next page is requested when the last visible row is the last row, counting
            // header and footer. A total of 0, before anything is laid out, is skipped.
            if(totalItemCount != 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                itemAdapter.loadNextPage();
            }

        }

        //selected position should be visible and not on the bottom of list
        int selectedItemPosition = firstVisibleItem + 1;
        // While the header is first and its top is at 0 or below the list's top, the position is
        // 0, so there is no blur at rest. Once the header moves up, it is 1 (radius 4); for a
        // first visible item of 3, it is 4 (radius 16).
        if ((firstVisibleItem == 0) && (view != null)) {
            View firstItem = view.getChildAt(firstVisibleItem);
            if (firstItem == null || firstItem.getTop() < 0) {
                selectedItemPosition = firstVisibleItem + 1;
            }
            else {
                selectedItemPosition = firstVisibleItem;
            }
        }
        blurBackground(selectedItemPosition);
    }

    public void setBackgroundImageOffsetX(int imageOffsetConstant) {
        // Calls made before the view exists are ignored.
        if (backgroundView != null) {
            backgroundView.setTranslationX(imageOffsetConstant);
        }
    }

    /**
     * Takes effect only if called before onCreateView, where the drawable is applied.
     */
    public void setDefaultBackground(@Nullable Drawable defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    public void setShowBanner(boolean showBanner) {
        Log.d("!!!", "setShowBanner = " + showBanner);
        this.showBanner = showBanner;
    }

    OnCategoryLogoClickListener logoClickListener;

    public void setCategoryLogoClickListener(OnCategoryLogoClickListener listener) {
        this.logoClickListener = listener;
    }

    public interface OnCategoryLogoClickListener {
        public void onCategoryLogoClicked();
    }
}
