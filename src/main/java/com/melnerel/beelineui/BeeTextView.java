/*
 * TextView that sets its typeface from Typefaces.get in every constructor, so the fonts are cached
 * and shared across views. The style attribute picks one of four font assets, and the normal one
 * is used when the attribute is missing or not recognized.
 */
package com.melnerel.beelineui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} which supports compile-time Typeface settings
 */
public class BeeTextView extends TextView {
    public BeeTextView(Context context) {
        super(context);
        this.applyTypeface(context, null);
    }

    public BeeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyTypeface(context, attrs);
    }

    public BeeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.applyTypeface(context, attrs);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        this.setTypeface(Typefaces.get(getContext(), attrs));
    }
}
