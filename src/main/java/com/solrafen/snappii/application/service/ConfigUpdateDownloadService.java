/*
 * IntentService worker that, on its background thread, fetches the config text for the app id in
 * the intent's load request from the processor and checks that it parses. It stores the text in
 * the pending-update preferences only when it differs from the cached config. IntentBuilder writes
 * the same extra key that onHandleIntent reads. Any exception is logged and swallowed.
 */
package com.solrafen.snappii.application.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.SettingsConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.PreferenceManager;

/**
 * Downloads the app's config from the processor into the pending-update cache; the next load
 * applies it. Failures leave the caches as they were.
 */
public class ConfigUpdateDownloadService extends IntentService {

    private static final String EXTRA_LOAD_REQUEST = "appLoadRequest";

    public ConfigUpdateDownloadService() {
        super("ConfigUpdateDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent or extra makes the request null, and nothing is done.
        AppLoadRequest request = intent == null ? null : (AppLoadRequest) intent.getSerializableExtra(EXTRA_LOAD_REQUEST);
        if (request == null) {
            return;
        }
        try {
            // The app id as text selects that app's preference files for both caches.
            String key = String.valueOf(request.getAppId());
            String config = new NewSnappiiRequestor(SnappiiApplication.getInstance().getProcessorUrl())
                    .getConfig(request.getAppId());
            Config.fromJson(config); // only a config that parses is kept
            ConfigCache cache = new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(key));
            // Text equal to the cached config is not queued, so an unchanged server config leaves
            // the pending cache untouched.
            if (!config.equals(cache.get())) {
                // Overwrites any earlier pending text, so only the newest download is applied.
                new SettingsConfigCache(PreferenceManager.getPendingUpdateConfigStoragePreferences(key)).put(config);
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            Log.w("ConfigUpdate", "Config update failed: " + e.getMessage());
        }
    }

    public static class IntentBuilder {
        private final Context context;
        private AppLoadRequest appLoadRequest;

        public IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder appLoadRequest(AppLoadRequest appLoadRequest) {
            this.appLoadRequest = appLoadRequest;
            return this;
        }

        public Intent build() {
            // A null request still builds an intent; onHandleIntent then returns early.
            return new Intent(context, ConfigUpdateDownloadService.class).putExtra(EXTRA_LOAD_REQUEST, appLoadRequest);
        }
    }
}
