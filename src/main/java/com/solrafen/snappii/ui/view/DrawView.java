/*
 * Hosts a DrawFragment inside a RelativeLayout so a drawing control can sit among the other SView
 * controls. The constructor inflates a container layout into itself and at once commits a
 * transaction that adds the fragment to fragment_container, which needs the context to be an
 * Activity. The value and listener methods do nothing and getValue returns null, so this view adds
 * no value to the form.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.widget.RelativeLayout;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.fragments.DrawFragment;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

public class DrawView extends RelativeLayout implements SView {

    private static final String TAG = DrawView.class.getName();

    private String controlId;

    private SnappiiFrame frame;

    private Activity activity;

    private DrawFragment drawFragment;

    public DrawView(Context context, Control control) {
        super(context);
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        // The cast throws ClassCastException if the view is built with a non-Activity context.
        this.activity = (Activity) context;

        activity.getLayoutInflater().inflate(R.layout.frame_layout, this, true);

        drawFragment = new DrawFragment();
        // The fragment receives the id only here; a later setControlId on this view does not reach
        // it.
        drawFragment.setControlId(controlId);

        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        // fragment_container must exist in the layout inflated above; commit is asynchronous, so
        // the fragment attaches after the constructor returns.
        transaction.add(R.id.fragment_container, drawFragment).commit();
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }
}
