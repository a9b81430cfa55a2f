/*
 * Button whose constructors all end by setting a font from Typefaces, chosen by the view's style
 * attribute, or the normal font when no attributes are given. On API levels above 13 it also turns
 * off all-caps, so the text shows as written.
 */
package com.melnerel.beelineui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A {@link Button} which supports compile-time Typeface settings
 */
public class BeeButton extends Button {
    public BeeButton(Context context) {
        super(context);
        this.applyTypeface(context, null);
    }

    public BeeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyTypeface(context, attrs);
    }

    public BeeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.applyTypeface(context, attrs);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        this.setTypeface(Typefaces.get(getContext(), attrs));

        if (Build.VERSION.SDK_INT > 13)
            this.setAllCaps(false);
    }
}
