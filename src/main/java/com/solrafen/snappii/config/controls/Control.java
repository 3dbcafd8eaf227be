package com.solrafen.snappii.config.controls;

public class Control {
    private String controlId;
    private ControlType controlType;
    private SnappiiFrame frame;
    private String text;
    private Formula visibilityFormula;

    public String getControlId() {
        return controlId;
    }

    public ControlType getControlType() {
        return controlType;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public String getText() {
        return text;
    }

    public Formula getVisibilityFormula() {
        return visibilityFormula;
    }
}
