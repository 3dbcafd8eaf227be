package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FormAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UniversalForm extends Control {
    private String title;
    private List<Control> controls = new ArrayList<Control>();
    private List<FormAction> actions;

    public String getTitle() {
        return title;
    }

    public List<Control> getControls() {
        return controls;
    }

    public List<FormAction> getActions() {
        return actions != null ? actions : Collections.<FormAction>emptyList();
    }
}
