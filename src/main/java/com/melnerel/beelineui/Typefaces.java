package com.melnerel.beelineui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.melnerel.beeui.log.Log;

import java.util.Hashtable;

/**
 * Maps a style attribute value to a font asset and loads each asset once per process.
 */
public class Typefaces {
    // Here are all the available font variants
    public static final String PATH_NORMAL = "fonts/OfficinaSerifCTT.ttf";
    public static final String PATH_ITALIC = "fonts/OfficinaSerifCTT Italic.ttf";

    public static final String PATH_BOLD = "fonts/OfficinaSerifCTT Bold.ttf";
    public static final String PATH_BOLD_ITALIC = "fonts/OfficinaSerifCTT BoldItalic.ttf";

    // These are the options for the style property + the default one
    public static final String STYLE_NORMAL = "normal";
    public static final String STYLE_ITALIC = "italic";
    public static final String STYLE_BOLD = "bold";
    public static final String STYLE_BOLD_ITALIC = "bold_italic";

    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    /**
     * Any unknown or missing style value falls back to PATH_NORMAL. Returns null when the asset
     * can't be loaded.
     */
    public static Typeface get(Context c, AttributeSet attrs) {

        // This will be the font style, STYLE_NORMAL by default
        String fontFile = STYLE_NORMAL;

        // If an style attribute was set, load the style
        if (attrs != null) {

            // Load the typed array of attributes defined in values/attrs.xml
            TypedArray typedArray = c.obtainStyledAttributes(attrs, R$styleable.BeeAttrs);

            // The font style is the first attribute (0)
            fontFile = typedArray.getString(R$styleable.BeeAttrs_style);
            if (fontFile == null)
                fontFile = STYLE_NORMAL;

            // We need to recycle the attribute set for reuse
            typedArray.recycle();
        }

        // Select an appropriate font file name based on STYLE defined by the user
        if (fontFile.equals(STYLE_BOLD))
            fontFile = PATH_BOLD;
        else if (fontFile.equals(STYLE_ITALIC))
            fontFile = PATH_ITALIC;
        else if (fontFile.equals(STYLE_BOLD_ITALIC))
            fontFile = PATH_BOLD_ITALIC;
        else
            fontFile = PATH_NORMAL;

        // This will hold the resulting Typeface
        Typeface tf;

        // If the typeface has not been loaded already, load it and save its reference in the Typeface cache
        synchronized (typefaceCache){
            // Cached by file path, so all views with the same style share one Typeface. The lock
            // keeps two threads from loading the same file at once.
            if (!typefaceCache.containsKey(fontFile)) {
                try {
                    tf = Typeface.createFromAsset(c.getAssets(), fontFile);
                    typefaceCache.put(fontFile, tf);
                } catch(Exception e) {
                    Log.w("Typefaces", "Could not get typeface '" + fontFile + "' because " + e.getMessage());
                    // A failed load is not cached, so the next call tries again.
                    return null;
                }
            }

            return typefaceCache.get(fontFile);
        }
    }
}
