package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

public interface SViewListener {
    void onValueChanged(SValue value);
}
