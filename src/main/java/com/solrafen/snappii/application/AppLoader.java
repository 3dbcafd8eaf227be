/*
 * Abstract base that loads one app's localizations, configuration, fonts and caches into a
 * SnappiiAppModule, then installs that module on the application. Callers run init() to create the
 * module, prepareLoading() to clear the application's current module and localization provider,
 * and then load(). Subclasses supply the providers, the config loading and the crash report data.
 * Because the module is installed only as the last step of loadInternal, a failure at any earlier
 * step leaves the application with no module, and SnappiiApplication.getConfig() returns null.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.application.configloader.SettingsConfigCache;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.application.service.ConfigUpdateDownloadService;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.LocalDataSourceSynchronizeService;

import java.io.File;
import java.util.List;

public abstract class AppLoader {

    private AppLoadRequest appLoadRequest;

    private SnappiiAppModule appModule;
    private Context applicationContext;
    private NewSnappiiRequestor requestor;

    public AppLoader(Context applicationContext, AppLoadRequest loadRequest, NewSnappiiRequestor requestor) {
        this.applicationContext = applicationContext;
        this.appLoadRequest = loadRequest;
        this.requestor = requestor;
    }

    /**
     * Must run before prepareLoading and load: it creates the module and hands it the load
     * request, and later steps dereference the module.
     */
    public AppLoader init() {
        appModule = createAppModule();
        appModule.setLoadRequest(appLoadRequest);
        return this;
    }

    /**
     * Clearing both values makes the application fall back to its defaults until load() installs
     * the new module.
     */
    public void prepareLoading() throws Exception {

        if (appModule == null) {
            throw new IllegalStateException("AppLoader not initialized. Call init() first");
        }

        SnappiiApplication.getInstance().setLocalizationProvider(null);
        SnappiiApplication.getInstance().setAppModule(null);
    }


    /**
     * Final, so subclasses change loadInternal or onLoaded instead. Any exception is logged and
     * rethrown unchanged, and onLoaded runs only after loadInternal succeeds.
     */
    public final void load() throws Exception {
        try {
            loadInternal();
            onLoaded();
        } catch (Exception ex) {
            Log.e("AppLoader", ex.getMessage(), ex);
            throw ex;
        }
    }

    protected void loadInternal() throws Exception {
        // Localizations are loaded and published to the application before the config, so they are
        // available through the application while loadConfig runs.
        loadLocalizations();
        SnappiiApplication.getInstance().setLocalizationProvider(appModule.getLocalizationProvider());
        loadConfig();
        // loadFonts reads the module's config, so loadConfig must have set it on the module before
        // this call.
        loadFonts();

        // Both caches are keyed by the module's app id through getAppKeyForCache.
        appModule.setConfigCache(getConfigCache());
        appModule.setPendingUpdateConfigCache(getPendingConfigUpdateCache());

        applyCrashReportData();

        // Installed last, only after every step above has succeeded.
        SnappiiApplication.getInstance().setAppModule(appModule);
    }

    /**
     * Each call builds a new cache object over the preferences for this app key.
     */
    public ConfigCache getPendingConfigUpdateCache() {
        return new SettingsConfigCache(PreferenceManager.getPendingUpdateConfigStoragePreferences(getAppKeyForCache()));
    }

    public ConfigCache getConfigCache() {
        return new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(getAppKeyForCache()));
    }

    protected File getInternalFileDir() {
        return getApplicationContext().getFilesDir();
    }

    protected abstract FontsProvider createFontsProvider();

    protected abstract void loadConfig() throws Exception;

    protected abstract CrashReportDataMaker createCrashReportDataMaker();

    public abstract List<ConfigProvider> getAvailableConfigSources();

    protected abstract LocalizationProvider createLocalizationsProvider();

    protected abstract SnappiiAppModule createAppModule();

    protected AppLoadRequest getAppLoadRequest() {
        return appLoadRequest;
    }

    protected void setAppLoadRequest(AppLoadRequest appLoadRequest) {
        this.appLoadRequest = appLoadRequest;
    }

    private void initLocationProvider() {
        LocationProvider.init(applicationContext);
    }

    /**
     * Starts the local data source sync service and reinitializes the location provider once
     * loading has succeeded.
     */
    protected void onLoaded() {
        syncLocalDatasources(appModule);
        initLocationProvider();
    }

    protected void applyCrashReportData() {
        CrashReportDataMaker dataMaker = createCrashReportDataMaker();
        dataMaker.make();
    }

    protected void loadFonts() {
        FontsProvider fontsProvider = createFontsProvider();
        fontsProvider.load(appModule.getConfig().getFonts());
        appModule.setFontsProvider(fontsProvider);
    }

    /**
     * Starts the config update download service with the current load request, using the module's
     * context; requires init() to have run.
     */
    protected void updateConfigFromRemote() {
        SnappiiAppModule module = getAppModule();
        Intent updateServiceIntent = new ConfigUpdateDownloadService.IntentBuilder(module.getApplicationContext())
                .appLoadRequest(getAppLoadRequest())
                .build();
        module.getApplicationContext().startService(updateServiceIntent);
    }

    /**
     * The app id as text, so for example 42 becomes "42"; used to keep config storage separate per
     * app.
     */
    protected String getAppKeyForCache() {
        return String.valueOf(getAppModule().getAppId());
    }

    /**
     * Always throws. An unauthenticated caller gets the generic expiry; an authenticated one gets
     * the trial expiry when trialExpired is set and the owner expiry otherwise.
     */
    protected void throwExpiredException(boolean authenticated, boolean trialExpired)
            throws CustomizableAppExpiredException {
        if (!authenticated) {
            throw new CustomizableAppExpiredException("App is expired");
        } else {
            if (trialExpired) {
                throw new CustomizableAppOwnerTrialExpiredException("Trial is expired");
            } else {
                throw new CustomizableAppOwnerExpiredException("App is expired");
            }
        }
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    protected Context getApplicationContext() {
        return applicationContext;
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    /**
     * Each load creates a new provider, so localizations from a previous load are not reused.
     */
    private void loadLocalizations() {
        LocalizationProvider localizationProvider = createLocalizationsProvider();
        localizationProvider.load();
        appModule.setLocalizationsProvider(localizationProvider);
    }

    private void syncLocalDatasources(SnappiiAppModule appModule) {
        Intent syncIntent = LocalDataSourceSynchronizeService.createIntent(appModule.getApplicationContext());
        appModule.getApplicationContext().startService(syncIntent);
    }
}
