package com.solrafen.snappii.config.controls;

public class EmailPhotoButton extends Control {
    private String subject;
    private String emailAddress;

    public String getSubject() {
        return subject;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
