package com.solrafen.snappii.config.controls;

// A control fed by a data source.
public class AdvancedControl extends Control {
    private int dataSourceId;

    public int getDataSourceId() {
        return dataSourceId;
    }
}
