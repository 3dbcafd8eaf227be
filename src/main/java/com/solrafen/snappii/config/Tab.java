package com.solrafen.snappii.config;

public class Tab {
    private String id;
    private String title;
    private String formId;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFormId() {
        return formId;
    }
}
