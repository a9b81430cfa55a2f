/*
 * Shows one CategoryFragment per category, with the category list repeated 20 times so the pager
 * appears endless. Every page position maps back to a category by modulo. The starting page is the
 * middle of that range, so the user can swipe both ways. Fragments are tracked by position through
 * weak references, added in getItem and dropped in destroyItem, so callers can reach a live
 * fragment without keeping it alive.
 */
package com.melnerel.android.rbt.data.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.fragment.CategoryFragment;
import com.melnerel.android.rbt.fragment.CategoryFragment.OnCategoryLogoClickListener;
import com.melnerel.android.rbt.ui.InfiniteViewPager.InfiniteViewPagerAdapter;
import com.melnerel.android.rbt.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CategoryFragmentAdapter extends FragmentStatePagerAdapter implements InfiniteViewPagerAdapter {

    private final OnCategoryLogoClickListener logoClickListener;
    private final Drawable defaultBackground;

    private List<Category> categories;

    /**
     * Weak references keep this map from holding fragments the FragmentManager has released;
     * entries for destroyed positions are also removed explicitly.
     */
    private final SparseArray<WeakReference<CategoryFragment>> fragmentRefs = new SparseArray<>();

    private int firstShownPage = 0;

    public CategoryFragmentAdapter(FragmentManager fragmentManager, List<Category> categories, OnCategoryLogoClickListener logoClickListener, @Nullable Drawable defaultBackground) {
        super(fragmentManager);
        this.categories = categories;
        this.logoClickListener = logoClickListener;
        this.defaultBackground = defaultBackground;
        // Middle of the repeated range: with 3 categories, getCount is 60 and the pager starts at
        // position 30, which is category 0 (30 % 3).
        firstShownPage = getCount() / 2;
    }
    @Override
    public Fragment getItem(int i) {
        Log.d("!!!", "fragment adapter get ite  = " + i);
        Category category = categories.get(getRealIndexByPosition(i));
        // Only the fragment at the exact starting position is flagged; other positions showing the
        // same category are not.
        boolean isFirstShownPage = i == firstShownPage;
        CategoryFragment categoryFragment = CategoryFragment.newInstance(category, isFirstShownPage);
        categoryFragment.setDefaultBackground(defaultBackground);
        fragmentRefs.put(i, new WeakReference<CategoryFragment>(categoryFragment));
        categoryFragment.setCategoryLogoClickListener(logoClickListener);
        return categoryFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentRefs.remove(position);
    }

    // the categories are repeated to imitate an endless pager
    @Override
    public int getCount() {
        return categories.size() * 20;
    }

    public int getRealIndexByPosition(int position) {
        // Maps a pager position to a category, so position 31 with 3 categories gives index 1. The
        // list must be non-empty here, since the modulo divides by its size.
        return position % categories.size();
    }

    /**
     * Returns null when no fragment was created at that position, it was destroyed, or it has been
     * garbage-collected.
     */
    public CategoryFragment getFragmentByIndex(int position) {
        WeakReference<CategoryFragment> categoryFragmentWeakReference = fragmentRefs.get(position);
        return categoryFragmentWeakReference != null ? categoryFragmentWeakReference.get() : null;
    }

    @Override
    public CharSequence getPageTitle(int position){
        return categories.get(getRealIndexByPosition(position)).name;
    }

    /**
     * One title per distinct category, not per pager position.
     */
    public ArrayList<String> getTitleArray() {
        ArrayList<String> titles = new ArrayList<>();
        for(Category category : categories) {
            titles.add(category.name);
        }
        return titles;
    }

    /**
     * Yields -1 when the category list is null.
     */
    public Integer getItemId(int position) {
        return categories != null ? categories.get(getRealIndexByPosition(position)).id : Integer.valueOf(-1);
    }

    @Override
    public int getRealItemsCount() {
        return categories.size();
    }

    public int getFirstShownPage() {
        return firstShownPage;
    }
}
