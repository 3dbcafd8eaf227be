/*
 * Covers the preference screen of SettingsActivity once the app has been loaded from
 * ProcessorServer: which entries appear for the bundled config, the location and distance-unit
 * entries, login state on the user-info entry, profile update, OAuth logout and cookie clearing.
 * Each test gets a fresh activity and the PreferenceFragment it hosts in android.R.id.content.
 * click performs a preference click and drains the main looper so dialogs, fragments and summaries
 * are in place before the asserts. loadApp is public and static because PushTest loads the app the
 * same way.
 */
package com.solrafen.snappii.settings;

import android.app.*;
import android.preference.*;
import android.widget.EditText;

import com.snappii.geo_stamp.R;
import com.solrafen.processorstub.ProcessorServer;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.*;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.ui.activities.settings.LocationSettingsActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static com.solrafen.snappii.ui.FormScreenTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SnappiiApplication app = SnappiiApplication.getInstance();
    SettingsActivity activity;
    PreferenceFragment f;

    /** Loads the app as SplashScreen does. */
    public static void loadApp() throws Exception {
        ProcessorServer.start(18642);
        SnappiiApplication app = SnappiiApplication.getInstance();
        AppLoader loader = new DefaultAppLoader(app, new AppLoadRequest(1001), new NewSnappiiRequestor(app.getProcessorUrl())).init();
        loader.prepareLoading();
        loader.load();
    }

    @Before
    public void open() throws Exception {
        loadApp();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is found by the content id because the activity places it there.
        f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    Preference click(String key) {
        Preference p = f.findPreference(key);
        // performClick takes the preference screen as its parent, and idling afterward lets the
        // dialog or activity it triggers appear.
        p.performClick(f.getPreferenceScreen());
        shadowOf(getMainLooper()).idle();
        return p;
    }

    @Test
    public void screenLocationAndDistanceUnit() {
        assertEquals("User Info", f.findPreference("user_info_cat").getTitle());
        assertEquals("Settings", f.findPreference("app_settings_cat").getTitle());
        assertNotNull(f.findPreference("pref_oauth_logout")); // the config has an OAuth data source
        assertNull(f.findPreference("pref_clear_cookies")); // and no web view
        // Clicking the location entry starts LocationSettingsActivity instead of opening a dialog,
        // so the next started activity is checked.
        assertEquals("Current location", click("pref_location").getSummary());
        assertEquals(LocationSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Preference unit = click("pref_distance_unit");
        assertEquals("Miles", unit.getSummary());
        // Item 1 in the unit dialog is kilometers; after idling, the summary reads Kilometers and
        // "km" is stored in both AppPrefs and SnappiiApplication.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("Kilometers", unit.getSummary());
        assertEquals("km", PreferenceManager.getAppPrefs().getDistanceUnits());
        assertEquals("km", app.getDistanceUnits());
    }

    @Test
    public void userInfoAndUpdateProfile() throws Exception {
        // While logged out, clicking user info opens LoginFragment under the tag
        // "user_info_fragment", the title reads Login and the update-profile entry is disabled.
        Preference user = click("pref_user_info");
        Preference profile = f.findPreference("pref_update_profile");
        assertEquals("Login", user.getTitle());
        assertFalse(profile.isEnabled());
        assertTrue(activity.getFragmentManager().findFragmentByTag("user_info_fragment") instanceof LoginFragment);

        // Logs in directly through the requestor on the test thread; setting the user info alone
        // updates the title and enables profile update, with no click needed.
        app.setUserInfo(new NewSnappiiRequestor(app.getProcessorUrl()).login("demo", "demo123"));
        assertEquals("Logout (Demo User)", user.getTitle());
        assertTrue(profile.isEnabled());

        click("pref_update_profile");
        // The profile dialog is a DialogFragment tagged "dialog", and its AlertDialog holds the
        // email field.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.user_email)).setText("d@x.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The profile update finishes in the background, so until waits for the new email; the
        // name stays unchanged.
        until(() -> "d@x.org".equals(app.getUserInfo().getEmail()));
        assertEquals("d@x.org", app.getUserInfo().getEmail());
        assertEquals("Demo User", app.getUserInfo().getName());

        // Clicking user info again while logged in logs out, so the title returns to Login.
        click("pref_user_info");
        assertEquals("Login", user.getTitle());
    }

    @Test
    public void oauthLogoutAndClearCookies() throws Exception {
        // sign in to data source 2 through the stand-in's authorization page
        new java.net.URL(app.getProcessorUrl() + "oauth/authorize?dataSourceId=2&allow=true").openStream().close();
        assertTrue(ProcessorServer.hasGrant(2));
        // OAuth logout revokes the grant and finishes the activity, so until waits for finishing.
        click("pref_oauth_logout");
        until(() -> activity.isFinishing());
        assertFalse(ProcessorServer.hasGrant(2));
        assertTrue(activity.isFinishing());

        // a config with a web view keeps the entry, enabled while cookies exist
        String json = new java.util.Scanner(app.getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next();
        // Replacing the cart control type with WEB_VIEW gives a config that has a web view; the
        // activity is rebuilt because the entries are chosen when the screen is set up.
        app.getAppModule().setConfig(com.solrafen.snappii.config.Config.fromJson(
                json.replace("\"controlType\": \"SHOPPING_CART\"", "\"controlType\": \"WEB_VIEW\"")));
        // One stored cookie makes the clear-cookies entry enabled; clicking it removes all cookies
        // and disables the entry.
        android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=b");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(f.findPreference("pref_clear_cookies").isEnabled());
        assertFalse(click("pref_clear_cookies").isEnabled());
        assertFalse(android.webkit.CookieManager.getInstance().hasCookies());
    }
}
