/*
 * Shows a non-cancelable dialog with a label and either the intermediate or the nonintermediate
 * progress bar, built from an inflated layout. Each setter stores its value in a field and only
 * pushes it to the views once onCreateDialog has run and set isCreated. onCreateDialog then
 * replays the stored label, mode and progress, so callers can set them before or after the dialog
 * is shown.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.snappii.geo_stamp.R;

public class CustomProgressDialog extends DialogFragment {

    private String label;
    private boolean isIntermediate;
    private int progressPercentage;
    private TextView labelView;
    private ProgressBar intermediateProgressBar;
    private ProgressBar nonintermediateProgressBar;
    /**
     * Guards every setter, because the view fields stay null until onCreateDialog sets this flag.
     */
    private boolean isCreated = false;

    public static CustomProgressDialog show(Activity activity, String label, boolean isIntermediate) {
        CustomProgressDialog d = new CustomProgressDialog();
        d.setLabel(label);
        d.setIntermediate(isIntermediate);
        d.setCancelable(false);
        FragmentManager fm = activity.getFragmentManager();
        d.show(fm, d.getClass().getSimpleName());
        d.setCancelable(false);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View layout = inflater.inflate(R.layout.custom_progress_dialog, null);
        labelView = (TextView) layout.findViewById(R.id.label);
        nonintermediateProgressBar = (ProgressBar) layout.findViewById(R.id.nonintermediate_progress_bar);
        // Progress is read on a scale of 0 to 100, so setProgressPercentage(40) fills 40 of 100.
        nonintermediateProgressBar.setMax(100);
        intermediateProgressBar = (ProgressBar) layout.findViewById(R.id.intermediate_progress_bar);
        isCreated = true;

        // Replays the values stored before the views existed; without this, the label and mode set
        // in show() before creation would never reach the screen.
        setLabel(label);
        setIntermediate(isIntermediate);
        setProgressPercentage(progressPercentage);

        return new AlertDialog.Builder(getActivity()).setView(layout).setCancelable(false).create();
    }

    public void setIntermediate(boolean isIntermediate) {
        this.isIntermediate = isIntermediate;
        if (isCreated) {
            if (isIntermediate) {
                intermediateProgressBar.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the hidden bar's space reserved in the layout.
                nonintermediateProgressBar.setVisibility(View.INVISIBLE);
            } else {
                intermediateProgressBar.setVisibility(View.INVISIBLE);
                nonintermediateProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setLabel(String label) {
        this.label = label;
        if (isCreated) {
            labelView.setText(label);
        }
    }

    public void setProgressPercentage(int percentage) {
        this.progressPercentage = percentage;
        // Only the nonintermediate bar receives progress, and it is updated even while hidden, so
        // the value is already there when the mode switches.
        if (isCreated) {
            nonintermediateProgressBar.setProgress(percentage);
        }
    }
}
