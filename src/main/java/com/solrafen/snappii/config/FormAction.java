package com.solrafen.snappii.config;

public class FormAction {
    private boolean dataSourceAction;
    private int dataSourceId;

    public boolean isDataSourceAction() {
        return dataSourceAction;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }
}
