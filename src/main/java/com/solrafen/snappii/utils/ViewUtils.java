/*
 * Maps a boolean onto View visibility: hiding uses GONE so the view frees its space, and INVISIBLE
 * also counts as not visible.
 */
package com.solrafen.snappii.utils;

import android.view.View;

public class ViewUtils {

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void setVisible(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
