package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.SnappiiFrame;

// A field placed on a list item page: "Label", "Image" or "AddToCartButton".
public class ListFieldControl {
    private String controlType;
    private String text;
    private String fontSize;
    private SnappiiFrame frame;
    private String url;

    public String getControlType() {
        return controlType;
    }

    public String getText() {
        return text;
    }

    public String getFontSize() {
        return fontSize;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public String getUrl() {
        return url;
    }
}
