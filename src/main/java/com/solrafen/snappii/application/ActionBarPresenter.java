/*
 * Shared action bar behaviour that activities call to show the bar and set its colour, title and
 * up button. It also prepares and handles the settings, login and logout menu items. configureMenu
 * localizes each item, then sets its visibility from the config, the current tab and form, and
 * whether the application holds a real user. Click handling opens settings, starts a login form or
 * dialog, or logs out, and both login and logout end in a sticky refresh event on the EventBus.
 * Subclasses supply the menu resource and can extend the protected hooks, which return false for
 * ids they leave untouched.
 */
package com.solrafen.snappii.application;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public abstract class ActionBarPresenter {

    private static final String TAG = ActionBarPresenter.class.getSimpleName();

    /**
     * Menu resource id supplied by each subclass.
     */
    public abstract int getMenu();

    /**
     * The up button is shown only when the form manager reports more than one entry for the
     * current tab: a count of 2 enables it, while 1 or 0 hides it.
     */
    public void applyNavigation(Activity activity, FormManager fm) {
        ActionBar actionBar = activity.getActionBar();

        if (actionBar != null) {
            actionBar.show();
            final int tabsCount = fm.getCurrentTabSize();
            if (tabsCount > 1) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    public void applyStyle(Activity activity, AppTheme appTheme) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
           applyStyleInternal(activity,actionBar, appTheme);
        }
    }

    /**
     * Overridable hook; the base version only shows the bar and paints it with the theme's
     * navigation bar colour.
     */
    protected void applyStyleInternal(Activity activity, ActionBar actionBar, AppTheme appTheme) {
        actionBar.show();
        actionBar.setBackgroundDrawable(new ColorDrawable(appTheme.getNavBarColor()));
    }

    public void setTitle(Activity activity, String title) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Each item is localized before its visibility is set; items with other ids pass through both
     * hooks unchanged.
     */
    public void configureMenu(Activity activity, Menu menu,
                                 SnappiiAppModule appModule, Config config,
                                 FormManager formManager, int tabIndex) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            localizeItem(menuItem);
            checkItemVisibility(menuItem, appModule, config, formManager, tabIndex);
        }
    }

    /**
     * Returns true only for the settings, login and logout ids, so subclass overrides can tell
     * which items are left for them.
     */
    protected boolean checkItemVisibility(MenuItem menuItem, SnappiiAppModule appModule,
                                          Config config, FormManager formManager,
                                          int tabIndex) {

        boolean processed = false;

        boolean isFirstTab = tabIndex == 0;
        String currentTab = formManager.getCurrentTab();
        boolean oneForm = SnappiiApplication.getFormManager().isFirstFormForTab(currentTab);
        boolean configureShowLogin = config != null && config.isShowLoginButtonOnFirstTab();
        // Login and logout appear only on the first tab, when the config enables them and the
        // current tab is on its first form. For example, tab 0 with the flag on, the first form
        // and the EMPTY_USER object shows Login and hides Logout; any other user flips the two.
        boolean showLogin = isFirstTab && configureShowLogin && oneForm;
        // Identity comparison with the EMPTY_USER object, which getUserInfo returns when no user
        // is stored.
        boolean isLoggedIn = SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;
        boolean showSettings = config != null && config.isShowSettingsButtonOnFirstTab();

        switch (menuItem.getItemId()) {
            case R.id.menu_settings:
                // Settings needs both the first tab and its own config flag; the login-related
                // conditions do not apply to it.
                menuItem.setVisible(isFirstTab && showSettings);
                processed = true;
                break;
            case R.id.menu_login:
                menuItem.setVisible(showLogin && !isLoggedIn);
                processed = true;
                break;
            case R.id.menu_logout:
                menuItem.setVisible(showLogin && isLoggedIn);
                processed = true;
                break;
        }
        return processed;
    }

    /**
     * Titles come from the localization lookup with the English text as fallback; returns true
     * only for the three handled ids.
     */
    protected boolean localizeItem(MenuItem menuItem) {
        boolean processed = false;

        switch (menuItem.getItemId()) {
            case R.id.menu_settings:
                menuItem.setTitle(Utils.getLocalString("settingsButton", "Settings"));
                processed = true;
                break;
            case R.id.menu_login:
                menuItem.setTitle(Utils.getLocalString("loginButton", "Login"));
                processed = true;
                break;
            case R.id.menu_logout:
                menuItem.setTitle(Utils.getLocalString("logoutButton", "Logout"));
                processed = true;
                break;
        }
        return processed;
    }

    /**
     * Returns false for ids it does not handle, so the caller can process them.
     */
    public boolean processMenuItemClick(final Activity activity, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                try {
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Open settings dialog error", e);
                }
                break;
            case R.id.menu_login:
                Config config = SnappiiApplication.getConfig();
                // A configured default login form is pushed onto the form manager. Without one,
                // the built-in login dialog is shown, and it refreshes the app after a successful
                // login.
                if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                    SFormValue form = new SFormValue(config.getDefaultLoginFormId());
                    SnappiiApplication.getFormManager().pushForm(form);

                } else {
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    LoginFragment loginFragment = new LoginFragment();
                    loginFragment.setLoginListener(new LoginListener() {
                        @Override
                        public void onLogin(UserLoginInfo userInfo) {
                            refreshApp();
                        }
                    });
                    loginFragment.show(ft, "user_info_fragment");
                }
                break;
            case R.id.menu_logout:
                // Logout completes before the refresh event is posted, so subscribers handle the
                // refresh afterwards.
                LoginUtils.logout();
                refreshApp();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Posted as a sticky event, so a subscriber that registers after the post still receives the
     * latest refresh request.
     */
    protected void refreshApp() {
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }

}
