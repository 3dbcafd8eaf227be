package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;

/**
 * The app's preference files.
 */
public class PreferenceManager {

    public static AppPrefs getAppPrefs() {
        return new AppPrefs(prefs("app_prefs"));
    }

    public static SharedPreferences getConfigStoragePreferences(String key) {
        return prefs("config_" + key);
    }

    public static SharedPreferences getPendingUpdateConfigStoragePreferences(String key) {
        return prefs("pending_config_" + key);
    }

    private static SharedPreferences prefs(String name) {
        return SnappiiApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
