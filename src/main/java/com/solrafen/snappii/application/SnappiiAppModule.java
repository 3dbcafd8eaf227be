/*
 * Holds the parts of one loaded app: the load request, the parsed config, the two config caches,
 * the font and localization providers, and the user stored at construction. The loader fills these
 * through setters. The action bar presenter and the notification support are created lazily under
 * the module's lock, and the processor URL provider is the shared singleton.
 * shouldReloadAfterLoginChange compares a new login with the user captured when the module was
 * built.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * What one loaded app is made of: its load request, config, providers and caches.
 */
public class SnappiiAppModule {

    private final Context applicationContext;
    private final UserCredentialsProvider userCredentialsProvider;
    // The user the app was loaded for
    private final UserLoginInfo loadedUser;
    private AppLoadRequest loadRequest;
    private Config config;
    private ActionBarPresenter actionBarPresenter;
    private FontsProvider fontsProvider;
    private LocalizationProvider localizationProvider;
    private ConfigCache configCache;
    private ConfigCache pendingUpdateConfigCache;
    private NotificationSupport notificationSupport;

    public SnappiiAppModule(Context applicationContext) {
        this.applicationContext = applicationContext;
        userCredentialsProvider = new UserCredentialsProvider(applicationContext);
        // Read once here, so later logins don't change loadedUser; a missing stored user becomes
        // EMPTY_USER, so comparisons never see null.
        UserLoginInfo user = userCredentialsProvider.getUserInfo();
        loadedUser = user == null ? UserLoginInfo.EMPTY_USER : user;
    }

    public AppLoadRequest getLoadRequest() {
        return loadRequest;
    }

    public void setLoadRequest(AppLoadRequest loadRequest) {
        this.loadRequest = loadRequest;
    }

    /**
     * Throws NullPointerException until setLoadRequest has been called.
     */
    public int getAppId() {
        return loadRequest.getAppId();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Synchronized, so concurrent first calls get the same presenter.
     */
    public synchronized ActionBarPresenter getActionBarPresenter() {
        if (actionBarPresenter == null) {
            actionBarPresenter = new DefaultActionBarPresenter();
        }
        return actionBarPresenter;
    }

    public UserCredentialsProvider getUserCredentialsProvider() {
        return userCredentialsProvider;
    }

    public ProcessorUrlProvider getProcessorUrlProvider() {
        return DefaultProcessorUrlProvider.getInstance();
    }

    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    public void setFontsProvider(FontsProvider fontsProvider) {
        this.fontsProvider = fontsProvider;
    }

    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    public void setLocalizationsProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    public ConfigCache getConfigCache() {
        return configCache;
    }

    public void setConfigCache(ConfigCache configCache) {
        this.configCache = configCache;
    }

    public ConfigCache getPendingUpdateConfigCache() {
        return pendingUpdateConfigCache;
    }

    public void setPendingUpdateConfigCache(ConfigCache pendingUpdateConfigCache) {
        this.pendingUpdateConfigCache = pendingUpdateConfigCache;
    }

    /**
     * Same lazy, locked creation as the presenter.
     */
    public synchronized NotificationSupport getNotificationSupport() {
        if (notificationSupport == null) {
            notificationSupport = new GcmNotificationSupport();
        }
        return notificationSupport;
    }

    // True when info is another user than the one the app was loaded for.
    public boolean shouldReloadAfterLoginChange(UserLoginInfo info) {
        // Null counts as EMPTY_USER. StringUtils.equals treats two nulls as equal, so two users
        // with null names and tokens and the same anonymous flag match. Example: the same name and
        // token with the anonymous flag flipped gives true.
        UserLoginInfo user = info == null ? UserLoginInfo.EMPTY_USER : info;
        return !(StringUtils.equals(user.getUserName(), loadedUser.getUserName())
                && StringUtils.equals(user.getToken(), loadedUser.getToken())
                && user.isAnonymous() == loadedUser.isAnonymous());
    }
}
