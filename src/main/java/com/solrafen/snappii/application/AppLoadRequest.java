/*
 * Serializable holder of the id of the app to load, so it can travel as an Intent extra.
 */
package com.solrafen.snappii.application;

import java.io.Serializable;

public class AppLoadRequest implements Serializable {

    private final int appId;

    public AppLoadRequest(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }
}
