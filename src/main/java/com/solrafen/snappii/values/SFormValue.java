package com.solrafen.snappii.values;

// A form to show; its control id is the form id.
public class SFormValue extends SValue {
    public SFormValue(String formId) {
        super(formId);
    }

    public String getFormId() {
        return getControlId();
    }
}
