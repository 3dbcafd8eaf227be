package com.solrafen.snappii.application;

import org.acra.ACRA;

/**
 * Puts the loaded app's id into ACRA's custom data.
 */
public class CrashReportDataMaker {

    private final int appId;

    public CrashReportDataMaker(int appId) {
        this.appId = appId;
    }

    public void make() {
        ACRA.getErrorReporter().putCustomData("app_id", String.valueOf(appId));
    }
}
