/*
 * Static helpers that choose between a newer framework call and its older counterpart by comparing
 * Build.VERSION.SDK_INT, so callers work on both old and new Android releases.
 */
package com.melnerel.android.rbt.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class CompatibilityUtils {
    public static Drawable getDrawable(Context context, int id) {
        int buildVersion = Build.VERSION.SDK_INT;
        // Only releases above LOLLIPOP use Context.getDrawable; LOLLIPOP itself goes through
        // Resources.
        if (buildVersion > Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    public static void removeGlobalLayoutListener(ViewTreeObserver o, ViewTreeObserver.OnGlobalLayoutListener l) {
        // Only releases strictly above JELLY_BEAN use removeOnGlobalLayoutListener.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            o.removeOnGlobalLayoutListener(l);
        } else {
            o.removeGlobalOnLayoutListener(l);
        }
    }
    public static void setViewBackground(@NonNull View v, @Nullable Drawable drawable) {
        // Here JELLY_BEAN itself already uses setBackground, unlike the strict comparison used in
        // the other checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Use old
            v.setBackgroundDrawable(drawable);
        } else {
            v.setBackground(drawable);
        }
    }

    /**
     * Alpha runs from 0 to 255; before JELLY_BEAN the ImageView's setAlpha(int) is called in its
     * place.
     */
    public static void setImageAlpha(@NonNull ImageView v, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Use old
            v.setAlpha(alpha);
        } else {
            v.setImageAlpha(alpha);
        }

    }
}
