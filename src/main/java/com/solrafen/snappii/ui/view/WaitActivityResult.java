package com.solrafen.snappii.ui.view;

// A view waiting for the result of an activity it started; returns true when the result is its own.
public interface WaitActivityResult {
    boolean onActivityResult(SBundle data);
}
