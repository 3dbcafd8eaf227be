/*
 * Keeps the font file names from the config and builds one Typeface from the first of them that
 * loads from assets/fonts. load replaces the list and builds at once; clearMemoryCache drops the
 * typeface so the next getTypeface builds it again from the same list.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Fonts listed by the config, read from assets/fonts. The typeface is made again after
 * clearMemoryCache.
 */
public class FontsProvider {

    private final Context context;
    private final List<String> fonts = new ArrayList<String>();
    private Typeface typeface;

    public FontsProvider(Context context) {
        this.context = context;
    }

    public void load(List<String> fontNames) {
        fonts.clear();
        // A null list leaves no fonts, and getTypeface then returns null.
        if (fontNames != null) {
            fonts.addAll(fontNames);
        }
        typeface = null;
        getTypeface();
    }

    // First loadable font, or null
    public synchronized Typeface getTypeface() {
        // The loop stops at the first success; a font that fails is logged and the next is tried.
        // With ["a.ttf", "b.ttf"] and a.ttf missing, b.ttf's typeface is kept. If every font
        // fails, each later call tries them all again.
        for (int i = 0; typeface == null && i < fonts.size(); i++) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fonts.get(i));
            } catch (RuntimeException e) {
                Log.w("FontsProvider", "Cannot load font " + fonts.get(i), e);
            }
        }
        return typeface;
    }

    public synchronized void clearMemoryCache() {
        typeface = null;
    }
}
