/*
 * Covers the screen with a translucent, title-less dialog holding a centred spinner; show() builds
 * and displays it in one step and returns it, and the caller must dismiss it.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

// A spinner over the whole screen that the user cannot cancel.
public class FullScreenProgressDialog extends Dialog {

    private FullScreenProgressDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(activity);
        // WRAP_CONTENT with CENTER gravity keeps the spinner at its own size in the middle of the
        // full-screen frame.
        layout.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
        setCancelable(false);
    }

    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog(activity);
        dialog.show();
        return dialog;
    }
}
