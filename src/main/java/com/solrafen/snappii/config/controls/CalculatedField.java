package com.solrafen.snappii.config.controls;

public class CalculatedField extends Control {
    private Formula formula;

    public Formula getFormula() {
        return formula;
    }
}
