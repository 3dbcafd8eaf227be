/*
 * Serializable value of one form control: the control id is fixed at construction and the text can
 * change; the one-argument constructor leaves the text null.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;

// The value of one control.
public class SValue implements Serializable {
    private final String controlId;
    private String text;

    public SValue(String controlId) {
        this.controlId = controlId;
    }

    public SValue(String controlId, String text) {
        this.controlId = controlId;
        this.text = text;
    }

    public String getControlId() {
        return controlId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
