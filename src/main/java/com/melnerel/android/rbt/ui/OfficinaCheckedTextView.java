/*
 * CheckedTextView that draws with the Officina Serif asset fonts. Both setTypeface overloads
 * ignore the Typeface passed in and use the cached OfficinaTypefaces font for the requested style,
 * or for the normal style when no style is given.
 */
package com.melnerel.android.rbt.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class OfficinaCheckedTextView extends CheckedTextView {

    public OfficinaCheckedTextView(Context context) {
        super(context);
    }

    public OfficinaCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfficinaCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument super constructor exists only from Lollipop on, so this form is limited to
     * that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OfficinaCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // When the font file can't be loaded, OfficinaTypefaces returns null, and that null is
        // passed to the superclass.
        super.setTypeface(OfficinaTypefaces.get(getContext(), style));
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(OfficinaTypefaces.get(getContext(), Typeface.NORMAL));
    }
}
