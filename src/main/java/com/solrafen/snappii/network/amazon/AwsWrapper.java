package com.solrafen.snappii.network.amazon;

import android.content.Context;

/**
 * Keeps the application context for later AWS calls.
 */
public class AwsWrapper {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
