/*
 * EditText that always asks OfficinaTypefaces for its font. Both setTypeface overloads ignore the
 * given Typeface and use the Officina Serif file for the requested style, with normal style when
 * none is given.
 */
package com.melnerel.android.rbt.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class OfficinaEditText extends EditText {

    public OfficinaEditText(Context context) {
        super(context);
    }

    public OfficinaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfficinaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument super constructor is available only on newer platform levels, hence the
     * lint suppression.
     */
    @SuppressLint("NewApi")
    public OfficinaEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Only the style chooses the font file; tf is ignored.
        super.setTypeface(OfficinaTypefaces.get(getContext(), style));
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(OfficinaTypefaces.get(getContext(), Typeface.NORMAL));
    }

}
