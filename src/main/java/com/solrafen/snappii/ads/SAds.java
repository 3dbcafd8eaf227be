package com.solrafen.snappii.ads;

/**
 * Ads set-up; no ad SDK is in the project, so it only keeps the test device ids.
 */
public class SAds {

    private static String[] testDevices = new String[0];

    public static void init(String[] devices) {
        testDevices = devices.clone();
    }
}
