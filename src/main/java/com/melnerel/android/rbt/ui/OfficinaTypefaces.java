/*
 * Maps a Typeface style constant to one of four Officina Serif font files in the app assets, and
 * hands out one shared Typeface per file, loaded on the first request. The lookup and load run
 * under the cache's lock, so concurrent callers load each file at most once. A failed load is
 * logged and returns null without caching, so a later call tries the file again.
 */
package com.melnerel.android.rbt.ui;

import android.content.Context;
import android.graphics.Typeface;

import com.melnerel.android.rbt.util.Log;

import java.util.Hashtable;

public class OfficinaTypefaces {

    public static final String PATH_NORMAL = "fonts/OfficinaSerifCTT.ttf";
    public static final String PATH_ITALIC = "fonts/OfficinaSerifCTT Italic.ttf";
    public static final String PATH_BOLD = "fonts/OfficinaSerifCTT Bold.ttf";
    public static final String PATH_BOLD_ITALIC = "fonts/OfficinaSerifCTT BoldItalic.ttf";
    /**
     * Keyed by asset path; entries are never removed.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context context, int style) {
        String fontPath;
        switch (style) {
            case Typeface.ITALIC:
                fontPath = PATH_ITALIC;
                break;
            case Typeface.BOLD:
                fontPath = PATH_BOLD;
                break;
            case Typeface.BOLD_ITALIC:
                fontPath = PATH_BOLD_ITALIC;
                break;
            // Any unrecognized style value falls back to the normal font.
            case Typeface.NORMAL:
            default:
                fontPath = PATH_NORMAL;
                break;
        }

        synchronized (cache) {
            if (!cache.containsKey(fontPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), fontPath);
                    cache.put(fontPath, t);
                } catch (Exception e) {
                    Log.w("Typefaces", "Could not get typeface '" + fontPath + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(fontPath);
        }
    }
}
