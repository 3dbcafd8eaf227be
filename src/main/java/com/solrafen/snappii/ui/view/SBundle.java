package com.solrafen.snappii.ui.view;

import android.content.Intent;
import android.os.Bundle;

// An activity result addressed to the control that asked for it.
public class SBundle {
    private final String controlId;
    private final int resultCode;
    private final Intent data;

    public SBundle(String controlId, int resultCode, Intent data) {
        this.controlId = controlId;
        this.resultCode = resultCode;
        this.data = data;
    }

    public String getControlId() {
        return controlId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }

    // The result's extras, or an empty Bundle.
    public Bundle getBundle() {
        Bundle extras = data != null ? data.getExtras() : null;
        return extras != null ? extras : new Bundle();
    }
}
