/*
 * Pull-to-refresh layout whose header is an empty View. Each position change is reported as the
 * indicator's current Y offset to the listener set through setOverscrollListener, if one is set.
 */
package com.melnerel.android.rbt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class OverscrollView extends PtrFrameLayout {

    public interface IOverscrollListener {
        void onOverscroll(int offset);
    }

    private IOverscrollListener listener;

    public OverscrollView(Context context) {
        this(context, null);
    }

    public OverscrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverscrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupHeader();
    }

    /**
     * Runs from the three-argument constructor, which the other two reach by chaining.
     */
    private void setupHeader() {
        View header = new View(getContext());
        setHeaderView(header);
    }

    @Override
    protected void onPositionChange(boolean isInTouching, byte status, PtrIndicator mPtrIndicator) {
        // Without a listener or indicator, position changes are dropped; the superclass handler is
        // never called from here.
        if (mPtrIndicator != null && listener != null) {
            int offset = mPtrIndicator.getCurrentPosY();
            listener.onOverscroll(offset);
        }
    }

    public void setOverscrollListener(IOverscrollListener listener) {
        this.listener = listener;
    }

}
