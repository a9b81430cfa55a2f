/*
 * EditText whose constructors each apply a font from Typefaces.get. With XML attributes, the style
 * attribute picks bold, italic or bold_italic; any other value, or no attributes, gives the normal
 * font. Unlike BeeButton, it leaves all-caps as it is.
 */
package com.melnerel.beelineui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A {@link EditText} which supports compile-time Typeface settings
 */
public class BeeEditText extends EditText {
    public BeeEditText(Context context) {
        super(context);
        this.applyTypeface(context, null);
    }

    public BeeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyTypeface(context, attrs);
    }

    public BeeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.applyTypeface(context, attrs);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        this.setTypeface(Typefaces.get(getContext(), attrs));
    }
}
