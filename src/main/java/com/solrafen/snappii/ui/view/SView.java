/*
 * Defines the contract that the form's control views share: a layout frame, visibility, a value
 * typed by T, the control id that keys the view, and a listener. FormulasManager drives views
 * through getValue, setValue and setVisible.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

// A view that shows one control of a form.
public interface SView<T extends SValue> {
    SnappiiFrame getFrame();

    void setFrame(SnappiiFrame frame);

    boolean isVisible();

    void setVisible(boolean isVisible);

    T getValue();

    void setValue(T value);

    String getControlId();

    void setControlId(String controlId);

    void setSViewListener(SViewListener listener);
}
