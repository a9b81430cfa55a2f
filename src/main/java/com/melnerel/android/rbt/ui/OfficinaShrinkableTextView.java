/*
 * ShrinkableTextView subclass that adds no behaviour of its own and only forwards each of the four
 * constructor forms to the superclass.
 */
package com.melnerel.android.rbt.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class OfficinaShrinkableTextView extends ShrinkableTextView {

    public OfficinaShrinkableTextView(Context context) {
        super(context);
    }

    public OfficinaShrinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfficinaShrinkableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lint is suppressed because the four-argument form needs a newer platform level.
     */
    @SuppressLint("NewApi")
    public OfficinaShrinkableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
