/*
 * Reads assets/localizations.json with Gson into a string map on each load call and answers
 * lookups by key from that map. Until a load succeeds the map is empty, so every lookup gives
 * null.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Localised texts from assets/localizations.json, a flat {"key": "text"} object.
 */
public class LocalizationProvider {

    private final Context context;
    private Map<String, String> strings = new HashMap<String, String>();

    public LocalizationProvider(Context context) {
        this.context = context;
    }

    public void load() {
        // Try-with-resources closes the reader; any failure, such as a missing asset or bad JSON,
        // is logged and the previous map stays in place.
        try (Reader reader = new InputStreamReader(context.getAssets().open("localizations.json"), "UTF-8")) {
            Map<String, String> loaded = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {
            }.getType());
            // Gson gives null for an empty file; the check keeps strings non-null, so getString
            // never runs on a null map.
            if (loaded != null) {
                strings = loaded;
            }
        } catch (Exception e) {
            Log.e("LocalizationProvider", "Cannot load localizations", e);
        }
    }

    // null if absent
    public String getString(String key) {
        return strings.get(key);
    }
}
