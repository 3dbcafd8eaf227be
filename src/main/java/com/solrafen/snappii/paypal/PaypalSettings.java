package com.solrafen.snappii.paypal;

public class PaypalSettings {
    private boolean sandbox;
    private String liveAppId;

    public boolean isSandbox() {
        return sandbox;
    }

    public String getLiveAppId() {
        return liveAppId;
    }
}
