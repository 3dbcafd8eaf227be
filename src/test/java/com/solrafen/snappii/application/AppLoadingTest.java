/*
 * Tests DefaultAppLoader for app 1001: the init, prepareLoading, load order; the choice of config
 * source; the update download and data-source sync services; expiry handling; the splash screen;
 * and localisation fallbacks. The two SettingsConfigCache fields read the same stored preferences
 * as the loader, so tests seed and inspect the main and pending configs through them. bundled()
 * derives test configs from the asset by text replacement, and the network tests use the local
 * ProcessorServer on port 18642.
 */
package com.solrafen.snappii.application;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.snappii.geo_stamp.R;
import com.solrafen.processorstub.ProcessorServer;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.SettingsConfigCache;
import com.solrafen.snappii.application.exceptions.*;
import com.solrafen.snappii.application.service.ConfigUpdateDownloadService;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.permissions.RequiredPermissionsActivity;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.LocalDataSourceSynchronizeService;
import com.solrafen.snappii.ui.activities.SplashScreen;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.utils.Utils;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLoadingTest {

    private final SnappiiApplication app = SnappiiApplication.getInstance();
    private final ConfigCache cache = new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences("1001"));
    private final ConfigCache pending = new SettingsConfigCache(PreferenceManager.getPendingUpdateConfigStoragePreferences("1001"));

    /**
     * The replaced text must match the asset exactly; otherwise the config comes back unchanged
     * and the test sees the bundled values.
     */
    private String bundled(String from, String to) throws Exception {
        return new Scanner(app.getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next().replace(from, to);
    }

    private SnappiiAppModule load() throws Exception {
        // Runs the three steps in the order the loader demands and returns the module it built.
        AppLoader loader = new DefaultAppLoader(app, new AppLoadRequest(1001), null).init();
        loader.prepareLoading();
        loader.load();
        return loader.getAppModule();
    }

    @Test
    public void loadsInOrder() throws Exception {
        AppLoader loader = new DefaultAppLoader(app, new AppLoadRequest(1001), null);
        try {
            loader.prepareLoading();
            fail();
        } catch (IllegalStateException expected) {
        }
        app.setAppModule(new SnappiiAppModule(app));
        loader.init().prepareLoading();
        // prepareLoading leaves the config and localization uninstalled; only load puts them in
        // place, along with the loader's module.
        assertNull(SnappiiApplication.getConfig());
        assertNull(app.getLocalizationProvider());
        loader.load();
        assertSame(loader.getAppModule(), app.getAppModule());
        assertEquals("Geo Stamp", SnappiiApplication.getConfig().getName());
        assertEquals("OK", Utils.getLocalString("okButton"));
        assertNotNull(app.getAppModule().getFontsProvider().getTypeface());
        assertNotNull(app.getAppModule().getPendingUpdateConfigCache());
        // load also tags crash reports with the app id, stores the config in the main cache and
        // starts both the sync and the update download services.
        assertEquals("1001", ACRA.getErrorReporter().getCustomData("app_id"));
        assertNotNull(cache.get());
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.contains(LocalDataSourceSynchronizeService.class.getName()));
        assertTrue(started.contains(ConfigUpdateDownloadService.class.getName()));
    }

    @Test
    public void takesPendingUpdateThenCacheThenAssets() throws Exception {
        String update = bundled("\"Geo Stamp\"", "\"Updated\"");
        cache.put(bundled("\"Geo Stamp\"", "\"Cached\""));
        pending.put(update);
        // A pending update beats the cache, is removed from the pending store and becomes the
        // cached config. The cache then beats the asset, and with both empty the asset's name Geo
        // Stamp comes back.
        assertEquals("Updated", load().getConfig().getName());
        assertNull(pending.get());
        assertEquals(update, cache.get());
        cache.put(bundled("\"Geo Stamp\"", "\"Cached\""));
        assertEquals("Cached", load().getConfig().getName());
        cache.clear();
        assertEquals("Geo Stamp", load().getConfig().getName());
    }

    @Test
    public void downloadsUpdateIntoPendingCache() throws Exception {
        ProcessorServer.start(18642);
        String update = bundled("\"Geo Stamp\"", "\"Remote\"");
        ProcessorServer.putConfig(1001, update);
        Intent intent = new ConfigUpdateDownloadService.IntentBuilder(app).appLoadRequest(new AppLoadRequest(1001)).build();
        Robolectric.buildIntentService(ConfigUpdateDownloadService.class, intent).create().handleIntent();
        // The download lands in the pending store only, to be applied by the next load.
        assertEquals(update, pending.get());
        pending.clear();
        ProcessorServer.stop();
        // With the server stopped the download must not throw, since nothing catches it; the
        // finally restarts the server either way, and neither store gains a config.
        try {
            Robolectric.buildIntentService(ConfigUpdateDownloadService.class, intent).create().handleIntent();
        } finally {
            ProcessorServer.start(18642);
        }
        assertNull(pending.get());
        assertNull(cache.get());
    }

    @Test
    public void syncsLocalDataSources() throws Exception {
        ProcessorServer.start(18642);
        load();
        Robolectric.buildIntentService(LocalDataSourceSynchronizeService.class).create().handleIntent();
        // After the sync, data source 1 starts with a Coffee record and data source 2 has none.
        assertEquals("Coffee", DataSourceManager.getInstance().getRecords(1).get(0).get("Name"));
        assertTrue(DataSourceManager.getInstance().getRecords(2).isEmpty());
    }

    /**
     * Seeds the cache with an expired config whose trialExpired flag is trial, then returns the
     * class of the exception load throws, or null when it loads.
     */
    private Class<?> expiry(boolean trial) throws Exception {
        cache.put(bundled("\"expired\": false", "\"expired\": true").replace("\"trialExpired\": false", "\"trialExpired\": " + trial));
        try {
            load();
            return null;
        } catch (Exception e) {
            return e.getClass();
        }
    }

    @Test
    public void expiredAppStopsLoading() throws Exception {
        // With no stored user, expiry throws CustomizableAppExpiredException. Once a user is
        // stored, the trial flag selects the owner trial or owner exception, and a failed load
        // installs no module.
        assertEquals(CustomizableAppExpiredException.class, expiry(true));
        UserLoginInfo user = new UserLoginInfo();
        user.setUserName("demo");
        new UserCredentialsProvider(app).storeUserInfo(user);
        assertEquals(CustomizableAppOwnerTrialExpiredException.class, expiry(true));
        assertEquals(CustomizableAppOwnerExpiredException.class, expiry(false));
        assertNull(app.getAppModule());
    }

    private SplashScreen splash(List<Runnable> held) {
        // AsyncTask work is collected instead of run, so the splash screen stays in its loading
        // state until finish() runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    // The held load runs off the main thread, as in the app
    private static void finish(List<Runnable> held) throws InterruptedException {
        // Only the first held task is run; join waits for it, and idle then delivers what it
        // posted to the main looper.
        Thread loader = new Thread(held.get(0));
        loader.start();
        loader.join();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void splashShowsProgressThenGoesOn() throws Exception {
        List<Runnable> held = new ArrayList<>();
        SplashScreen splash = splash(held);
        // While the load is held, the progress fragment shows Loading... with its indeterminate
        // bar.
        CustomProgressDialog dialog = (CustomProgressDialog) splash.getFragmentManager().findFragmentByTag("CustomProgressDialog");
        assertEquals("Loading...", ((TextView) dialog.getDialog().findViewById(R.id.label)).getText().toString());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.intermediate_progress_bar).getVisibility());
        finish(held);
        // Once loading ends, the progress fragment is gone and the permission screen is started.
        assertNull(splash.getFragmentManager().findFragmentByTag("CustomProgressDialog"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RequiredPermissionsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashShowsExpiryAndStops() throws Exception {
        cache.put(bundled("\"expired\": false", "\"expired\": true"));
        List<Runnable> held = new ArrayList<>();
        SplashScreen splash = splash(held);
        finish(held);
        // An expired cached config ends on an alert saying App is expired, with no next activity.
        assertEquals("App is expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void localStringFallsBack() throws Exception {
        app.setLocalizationProvider(null);
        // Without a provider, the given default wins, else the key; after a load the provider's
        // text wins and unknown keys still fall back.
        assertEquals("Fine", Utils.getLocalString("okButton", "Fine"));
        assertEquals("okButton", Utils.getLocalString("okButton"));
        load();
        assertEquals("OK", Utils.getLocalString("okButton", "Fine"));
        assertEquals("Fine", Utils.getLocalString("noSuchKey", "Fine"));
        assertEquals("noSuchKey", Utils.getLocalString("noSuchKey"));
    }
}
