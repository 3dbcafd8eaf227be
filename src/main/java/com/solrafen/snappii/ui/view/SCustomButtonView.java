/*
 * Shows one form button control as either an image button or a text button that fills this frame.
 * The view keeps its value and mirrors the value's text onto the button: as the label of a text
 * button, or as the content description of an image button. It stores the frame and control id the
 * form gives it, and maps visibility to VISIBLE or GONE through ViewUtils.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

// A form button: a Button for TEXT_BUTTON, an ImageButton for IMAGE_BUTTON. Its value is its text.
public class SCustomButtonView extends FrameLayout implements SView<SValue> {

    protected static final String TAG = SCustomButtonView.class.getSimpleName();

    /**
     * Chosen once in the constructor and never replaced; every button type other than IMAGE_BUTTON
     * gets a text Button.
     */
    private final View button;
    private SnappiiFrame frame;
    private String controlId;
    private SValue value;

    public SCustomButtonView(Context context, ButtonType buttonType) {
        super(context);
        if (buttonType == ButtonType.IMAGE_BUTTON) {
            ImageButton imageButton = new ImageButton(context);
            // An image button starts with the app logo; nothing here changes its image.
            imageButton.setImageResource(R.drawable.app_logo);
            button = imageButton;
        } else {
            Button textButton = new Button(context);
            textButton.setTypeface(StylingUtils.getAppTypeFace());
            button = textButton;
        }
        addView(button, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Taps land on the inner button, so the listener goes there too.
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        button.setOnClickListener(listener);
    }

    public void setText(String text) {
        if (button instanceof Button) {
            ((Button) button).setText(text);
        } else {
            // An image button has no label, so the text becomes its content description for
            // accessibility services.
            button.setContentDescription(text);
        }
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
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // A null value clears the text.
        setText(value != null ? value.getText() : null);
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
