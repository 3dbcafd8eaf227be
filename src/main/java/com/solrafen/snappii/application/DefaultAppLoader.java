/*
 * Takes config text from a fixed order of sources (pending update, cache, bundled asset), parses
 * it, stores it in the config cache and sets it on the app module, then checks expiry and asks for
 * a remote update. Reading the first source moves a pending update into the cache and clears it,
 * so a pending update is used by one load only. The factory methods wrap the application context.
 * The crash data maker reads the app id through the module, so the module's load request must be
 * set before it is created, or getAppId throws NullPointerException.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Loads the config from the first source that has one: a pending update, the cache, the bundled
 * assets/config.json.
 */
public class DefaultAppLoader extends AppLoader {

    public DefaultAppLoader(Context applicationContext, AppLoadRequest loadRequest, NewSnappiiRequestor requestor) {
        super(applicationContext, loadRequest, requestor);
    }

    @Override
    protected SnappiiAppModule createAppModule() {
        return new SnappiiAppModule(getApplicationContext());
    }

    @Override
    protected LocalizationProvider createLocalizationsProvider() {
        return new LocalizationProvider(getApplicationContext());
    }

    @Override
    protected FontsProvider createFontsProvider() {
        return new FontsProvider(getApplicationContext());
    }

    @Override
    protected CrashReportDataMaker createCrashReportDataMaker() {
        return new CrashReportDataMaker(getAppModule().getAppId());
    }

    @Override
    public List<ConfigProvider> getAvailableConfigSources() {
        final ConfigCache cache = getConfigCache();
        final ConfigCache pending = getPendingConfigUpdateCache();
        return Arrays.asList(new ConfigProvider() {
            @Override
            public String getConfig() {
                // A pending update is applied once: it moves into the cache.
                String config = pending.get();
                if (config != null) {
                    cache.put(config);
                    pending.clear();
                }
                return config;
            }
        }, new ConfigProvider() {
            @Override
            public String getConfig() {
                // Null when nothing is cached, which lets loadConfig fall through to the bundled
                // asset.
                return cache.get();
            }
        }, new ConfigProvider() {
            @Override
            public String getConfig() throws Exception {
                // A missing asset makes open throw, and loadConfig does not catch it, so the load
                // fails with that exception instead of the "No config" one.
                try (InputStream in = getApplicationContext().getAssets().open("config.json");
                     Scanner scanner = new Scanner(in, "UTF-8")) {
                    // "\A" matches only at the start of input, so the single token is the whole
                    // file; an empty file makes next() throw NoSuchElementException.
                    return scanner.useDelimiter("\\A").next();
                }
            }
        });
    }

    @Override
    protected void loadConfig() throws Exception {
        String text = null;
        // Sources are tried in list order and the first non-null text wins; building the list here
        // is also what consumes a pending update. An exception from any source ends the load.
        for (ConfigProvider provider : getAvailableConfigSources()) {
            text = provider.getConfig();
            if (text != null) {
                break;
            }
        }
        if (text == null) {
            throw new IllegalStateException("No config for app " + getAppModule().getAppId());
        }
        Config config = Config.fromJson(text);
        // Storing the text again, even when it came from the cache or the asset, means the next
        // load finds it in the cache.
        getConfigCache().put(text);
        getAppModule().setConfig(config);
        // The config is already cached and set on the module before expiry is checked.
        if (config.isExpired()) {
            // The module is not published yet, so the stored user is read directly.
            boolean loggedIn = new UserCredentialsProvider(getApplicationContext()).getUserInfo() != null;
            throwExpiredException(loggedIn, config.isTrialExpired());
        }
        updateConfigFromRemote();
    }
}
