/*
 * Builds the settings screen from the settings preference XML and wires each entry to its action:
 * opening location settings, logging in or out, editing the profile, signing out of OAuth data
 * sources and clearing WebView cookies. Entries that do not apply are removed from their category:
 * OAuth sign-out when no data source uses OAuth, and cookie clearing when there is no WebView.
 * While resumed, the fragment is registered on the default EventBus, and UserInfoChanged events
 * refresh the user entries. Summaries and the action bar title are refreshed on each resume.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.fragments.UpdateUserFragment;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    private LocationPreference locationPreference;
    private DistanceUnitPreference distanceUnitPreference;
    private UserInfoPreference userInfoPreference;
    private UpdateProfilePreference updateProfilePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied before the action bar is read below.
        applyActionBarStyle();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The options menu is enabled only when there is an action bar to carry the up button.
            setHasOptionsMenu(true);
        }

        addPreferencesFromResource(R.xml.settings);
        PreferenceCategory userInfoCategory = (PreferenceCategory) findPreference("user_info_cat");
        userInfoCategory.setTitle(Utils.getLocalString("userInfoButton", "User Info"));
        PreferenceCategory settingsCategory = (PreferenceCategory) findPreference("app_settings_cat");
        settingsCategory.setTitle(Utils.getLocalString("settingsTitle"));
        locationPreference = (LocationPreference) findPreference("pref_location");
        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), LocationSettingsActivity.class);
                startActivity(intent);
                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });
        distanceUnitPreference = (DistanceUnitPreference) findPreference("pref_distance_unit");

        userInfoPreference = (UserInfoPreference) findPreference("pref_user_info");
        userInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                // EMPTY_USER is compared by reference, so only that shared instance counts as
                // signed out. A configured default login form is pushed as a form; otherwise the
                // LoginFragment dialog is shown.
                if (userInfo == UserLoginInfo.EMPTY_USER) {
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    Config config = SnappiiApplication.getConfig();
                    if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                        SFormValue extraValue = new SFormValue(config.getDefaultLoginFormId());
                        SnappiiApplication.getFormManager().pushForm(extraValue);
                    } else {
                        LoginFragment loginFragment = new LoginFragment();
                        loginFragment.show(ft, "user_info_fragment");
                    }

                } else {
                    // Any other user is logged out through the same entry.
                    LoginUtils.logout();
                }
                return false;
            }
        });

        updateProfilePreference = (UpdateProfilePreference) findPreference("pref_update_profile");
        updateProfilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                UpdateUserFragment fragment = new UpdateUserFragment();
                fragment.show(ft, "dialog");
                return false;
            }
        });

        // Sets the state of the user entries right after they are bound; onResume and
        // UserInfoChanged events repeat this.
        updateUserInfoCategory();

        Preference oAuthLogOutPreference = findPreference("pref_oauth_logout");
        if (DataSourceUtils.hasDataSourceWithOAuth()) {
            oAuthLogOutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Sign-out runs off the UI thread, and the host activity is finished
                            // afterwards only if the fragment is still attached.
                            DataSourceUtils.logoutFromOAuthDataSources();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }

                        }
                    }.execute();
                    return true;
                }
            });
        } else {
            // Without an OAuth data source the entry is removed, so it gets no listener.
            userInfoCategory.removePreference(oAuthLogOutPreference);
        }

        PreferenceCategory dataCategory = (PreferenceCategory) findPreference("data_cat");

        final Preference clearCookiesPreference = findPreference("pref_clear_cookies");
        if (SnappiiApplication.getConfig().isWebViewExist()) {
            // The sync manager is created before CookieManager is queried, and the entry is
            // enabled only while cookies exist.
            CookieSyncManager.createInstance(getActivity());
            clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());
            clearCookiesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    clearCookies(getActivity());
                    // The enabled state is read again after clearing, so the entry turns disabled
                    // once no cookies remain.
                    clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());
                    return true;
                }
            });
        } else {
            userInfoCategory.removePreference(clearCookiesPreference);
        }

        Preference clearConfigCache = findPreference("clear_config_cache");
        dataCategory.removePreference(clearConfigCache);
        clearConfigCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears both the config cache and the pending-update cache; nothing happens when
                // there is no app module.
                SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
                if (appModule != null) {
                    appModule.getConfigCache().clear();
                    appModule.getPendingUpdateConfigCache().clear();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void applyActionBarStyle() {
        SnappiiApplication application = SnappiiApplication.getInstance();
        ActionBarPresenter actionBarPresenter = application.getAppModule().getActionBarPresenter();
        actionBarPresenter.applyStyle(getActivity(), SnappiiApplication.getAppTheme());
    }

    private void updateUserInfoCategory() {
        userInfoPreference.update();
        updateProfilePreference.update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so events reach the fragment only while it
        // is resumed.
        EventBus.getDefault().register(this);
        // Summaries are refreshed on each resume, so changes made in LocationSettingsActivity show
        // on return.
        locationPreference.updateSummary();
        distanceUnitPreference.updateSummary();
        updateUserInfoCategory();

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(Utils.getLocalString("settingsButton", "Settings"));
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops event delivery as the pause begins.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * EventBus calls this on the main thread, so the preferences can be changed directly. For an
     * anonymous login that the app module says needs a reload, the user entry is disabled.
     */
    public void onEventMainThread(BusMessages.UserInfoChanged evt) {
        updateUserInfoCategory();
        UserLoginInfo loginInfo = evt.loginInfo;
        boolean isAnonymous = loginInfo.isAnonymous();
        if (isAnonymous) {
            SnappiiApplication application = SnappiiApplication.getInstance();
            SnappiiAppModule appModule = application.getAppModule();
            if (appModule.shouldReloadAfterLoginChange(loginInfo)) {
                userInfoPreference.setEnabled(false);
            }
        }
    }

    public static void clearCookies(Context context) {
        // API 22 and later remove and flush cookies through CookieManager alone. Older versions
        // wrap the removal in a CookieSyncManager sync, removing all cookies and session cookies
        // before syncing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }
}
