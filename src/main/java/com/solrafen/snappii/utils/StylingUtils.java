/*
 * Resolves the typeface that text buttons use. A missing app module, a missing fonts provider or a
 * null typeface from the provider each fall back to Typeface.DEFAULT, so callers never get null.
 */
package com.solrafen.snappii.utils;

import android.graphics.Typeface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;

public class StylingUtils {

    // The first font of the config, else the system default.
    public static Typeface getAppTypeFace() {
        SnappiiAppModule module = SnappiiApplication.getInstance().getAppModule();
        Typeface typeface = module != null && module.getFontsProvider() != null ? module.getFontsProvider().getTypeface() : null;
        return typeface != null ? typeface : Typeface.DEFAULT;
    }
}
