/*
 * Lays out a list of strings as one row of single-line text views. When they do not all fit within
 * a given width, the row ends early with a "..." view. setItems and setItemParams only store data;
 * nothing appears until recreateChildViews rebuilds the children, building each view with
 * createItemView.
 */
package com.melnerel.android.rbt.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SingleRowViewsContainer extends LinearLayout {


    /**
     * Texts to show, copied in by setItems; only recreateChildViews turns them into views.
     */
    private final ArrayList<String> items = new ArrayList<>();

// Layout parameters
    private int itemBackground = 0;
    private int itemTextColor = Color.BLACK;
    /**
     * Size in pixels, because createItemView applies it with COMPLEX_UNIT_PX.
     */
    private int itemTextSize = 18;
    private int itemPadding;
    private int itemMargin;

    public SingleRowViewsContainer(Context context) {
        super(context);
    }


    public SingleRowViewsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Copies the list; existing child views stay as they are until recreateChildViews runs.
     */
    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
    }

    public void removeItems() {
        super.removeAllViews();
        items.clear();
    }

    /**
     * The background is a drawable resource id and padding applies on all four sides; none of
     * these take effect until the next rebuild.
     */
    public void setItemParams(int background, int textColor, int textSize, int paddings, int margins) {
        itemBackground = background;
        itemTextColor = textColor;
        itemTextSize = textSize;
        itemPadding = paddings;
        itemMargin = margins;
    }

    /**
     * Last view kept in the row, carried from one loop pass to the next; the first pass sets it
     * before it is ever read.
     */
    private TextView previousView;

    /**
     * Recreate all child views according to new width
     * @param parentWidth    width of parent object, placed above current container
     */
    public void recreateChildViews(int parentWidth) {
        LayoutParams params = null;
        super.removeAllViews();
        // The "..." view gets id 99 (100 + -1) and is measured first so its width can be reserved.
        TextView dotsView = createItemView(-1, "...");
        dotsView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        measure(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        int firstPreviousBreak = -1;
        int prevViewsWidth = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (i >= 0 && i < items.size()) {
                String name = items.get(i);
                TextView titleViews = createItemView(i, name);
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                // The first item has no left margin; every item gets the margin on its top and
                // right.
                int leftMargin = (i == 0 ? 0 : itemMargin);
                params.setMargins(leftMargin, itemMargin, itemMargin, 0);
                addView(titleViews, params);

                // Item 0 is never tested, so a non-empty list always keeps at least one item.
                if (i > 0) {
                    previousView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    titleViews.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    prevViewsWidth += previousView.getMeasuredWidth() + 2 * itemMargin;
                    int remainderWidth = parentWidth - prevViewsWidth;
                    int minimalTextWidth = titleViews.getMeasuredWidth() + dotsView.getMeasuredWidth() + 4 * itemMargin;
                    // Fit test: the widths of the views already kept, plus two margins each, are
                    // subtracted from parentWidth, and what remains must hold the new item, the
                    // "..." view and four margins. Example with parentWidth 300, margin 5, item
                    // widths 100, 120, 90 and dots 30: item 1 leaves 190 against 170 and stays;
                    // item 2 leaves 60 against 140, so it is removed and the loop stops.
                    if (remainderWidth < minimalTextWidth) {
                        firstPreviousBreak = previousView.getId();
                        removeView(titleViews);
                        break;
                    }
                }
                previousView = titleViews;
            }
        }
        // Item ids start at 100, so the recorded id is never negative once a break happens; the
        // "..." view reuses the removed item's params, including its left margin.
        if (firstPreviousBreak >= 0) {
            addView(dotsView, params);
        }
    }

    @SuppressLint("NewApi")
    private TextView createItemView(int id, String name) {
        TextView titleViews;
        titleViews = new TextView(getContext());
        titleViews.setText(name);
        titleViews.setTextColor(itemTextColor);
        // Each id is 100 plus the item index.
        titleViews.setId(100 + id);
        titleViews.setLines(1);
        titleViews.setPadding(itemPadding,itemPadding,itemPadding,itemPadding);
        // Text too long for the view is cut at its end with an ellipsis.
        titleViews.setEllipsize(TextUtils.TruncateAt.END);
        titleViews.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
        Drawable background = getResources().getDrawable( itemBackground );
        // Versions strictly above JELLY_BEAN use setBackground; JELLY_BEAN and older use the older
        // setter.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            titleViews.setBackground( background );
        } else {
            titleViews.setBackgroundDrawable( background );
        }
        return titleViews;
    }
}
