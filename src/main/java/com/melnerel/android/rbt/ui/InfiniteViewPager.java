/*
 * ViewPager that imitates endless scrolling over an adapter holding three copies of its real
 * items. setAdapter rejects adapters that don't implement InfiniteViewPagerAdapter, records three
 * times the real count and jumps to a start page near the middle. An internal page-change listener
 * waits until scrolling goes idle, then silently jumps by one copy's width when the pager is near
 * either end. clearOnPageChangeListeners re-adds that listener.
 */
package com.melnerel.android.rbt.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;

import com.melnerel.android.rbt.util.Log;

public class InfiniteViewPager extends ViewPager {

	public interface InfiniteViewPagerAdapter {
		/**
		 * @return the number of "real" views that will be contained in this ViewPager
		 */
		public int getRealItemsCount();
	}

	private OnPageChangeListener pageChangeListener;

	/**
	 * Three times the real item count, set in setAdapter. The idle handler acts only when the
	 * adapter's count is at least this value.
	 */
	int totalItems = 0;

	public InfiniteViewPager(Context context) {
		super(context);
		setupListeners();
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupListeners();
	}

	private void setupListeners() {

		setOverScrollMode(OVER_SCROLL_NEVER);
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			// Latest position reported by onPageScrolled, read once scrolling settles.
			public int position = 0;
			// Set after a jump; the next idle event only clears it instead of checking the
			// position again.
			public boolean skipNext = false;

			final InfiniteViewPager pager = InfiniteViewPager.this;

			@Override
			public void onPageSelected(int selectedPosition) {
			}

			@Override
			public void onPageScrolled(int scrolledPosition, float positionOffset, int positionOffsetPixels) {
				position = scrolledPosition;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.v("InfiniteViewPager", "onPageScrollStateChanged: state == SCROLL_STATE_IDLE; position == " + position);
                    PagerAdapter adapter = pager.getAdapter();
					if (adapter != null && adapter.getCount() >= pager.totalItems) {
						// pages <real items>, <real items>, <real items>
						if (adapter instanceof InfiniteViewPagerAdapter) {
							int realItemsCount = ((InfiniteViewPagerAdapter)adapter).getRealItemsCount();
							if (!skipNext) {
								// Example with 4 real items and 12 pages: positions 0 to 4 move
								// forward by 4 (2 becomes 6), positions from 12 - 4 - 1 = 7 up
								// move back by 4 (9 becomes 5), and 5 and 6 stay.
								if (position <= realItemsCount) {
									int tmp = position + realItemsCount;
									Log.v("InfiniteViewPager", "onPageScrollStateChanged: shifting to position == " + tmp);
                                    pager.setCurrentItem(tmp, false);
									skipNext = true;
								}
								else if (position >= adapter.getCount() - realItemsCount - 1) {
									int tmp = position - realItemsCount;
									pager.setCurrentItem(tmp, false);
									skipNext = true;
								}
							}
							else {
								skipNext = false;
							}
						}
					}
				}
			}
		};
		addOnPageChangeListener(pageChangeListener);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {

		if (adapter != null && !(adapter instanceof InfiniteViewPagerAdapter))
			throw new IllegalArgumentException("Adapter must implement InfiniteViewPagerAdapter interface");

		super.setAdapter(adapter);

		if (adapter != null) {
			int realItemsCount = ((InfiniteViewPagerAdapter)adapter).getRealItemsCount();
			totalItems = realItemsCount * 3;

			int middlePage = totalItems / 2;
			// Example with 4 real items: totalItems 12, middlePage 6, 6 % 4 = 2, so start = (4 -
			// 2) + 6 - 1 = 7. With 3 items: 9, 4, 4 % 3 = 1, start = 2 + 4 - 1 = 5. Zero items
			// start at 0, which keeps the modulo from dividing by zero.
			int startPage = realItemsCount == 0 ? 0 : (realItemsCount - ( middlePage % realItemsCount ) ) + ( middlePage ) - 1;
			setCurrentItem(startPage, false);
		}
	}

	@Override
	public void clearOnPageChangeListeners() {
		// Re-adding keeps the wrap-around behaviour after a caller clears all listeners.
		super.clearOnPageChangeListeners();
		addOnPageChangeListener(pageChangeListener);
	}

}
