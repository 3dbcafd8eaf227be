package com.solrafen.snappii.config.controls;

// JEXL text whose <tags> name other controls; inverted negates a boolean result.
public class Formula {
    private String formula;
    private boolean inverted;

    public String getFormula() {
        return formula;
    }

    public boolean isInverted() {
        return inverted;
    }
}
