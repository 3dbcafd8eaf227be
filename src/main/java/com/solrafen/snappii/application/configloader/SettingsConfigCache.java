/*
 * Keeps the config text under the key "config" in the preferences it is given, so each distinct
 * SharedPreferences file acts as a separate cache.
 */
package com.solrafen.snappii.application.configloader;

import android.content.SharedPreferences;

public class SettingsConfigCache implements ConfigCache {

    private static final String KEY = "config";
    private final SharedPreferences prefs;

    public SettingsConfigCache(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public String get() {
        return prefs.getString(KEY, null);
    }

    @Override
    public void put(String config) {
        // commit blocks until the value is written, so a later get on the same preferences sees
        // it.
        prefs.edit().putString(KEY, config).commit();
    }

    @Override
    public void clear() {
        prefs.edit().remove(KEY).commit();
    }
}
