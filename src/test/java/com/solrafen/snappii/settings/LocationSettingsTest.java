/*
 * Walks LocationSettingsActivity through one session: ticking a saved address, switching to the
 * device location and waiting for a fix, searching for and adding an address, deleting the ticked
 * row, and saving. AppPrefs is seeded before the activity is built, because the adapter reads the
 * saved addresses when the screen is set up. The asserts then follow the adapter's ticked row, the
 * addresses kept in AppPrefs and the address and location stored on SnappiiApplication. Lookups
 * that run off the UI thread are awaited with FormScreenTest.until, which idles the main looper
 * between polls.
 */
package com.solrafen.snappii.settings;

import android.app.Dialog;
import android.location.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.preferences.*;
import com.solrafen.snappii.ui.activities.settings.LocationSettingsActivity;
import com.solrafen.snappii.ui.activities.settings.LocationSettingsActivity.AddressAdapter;
import com.solrafen.snappii.utils.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.*;

import static com.solrafen.snappii.ui.FormScreenTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

    /**
     * Builds a US-locale Address with one address line and the given latitude; longitude is fixed
     * at 10 because the test tells addresses apart by their line text and, when saving, by
     * latitude.
     */
    static Address address(String line, double lat) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(10);
        return a;
    }

    @Test
    public void chooseSearchAddDeleteAndSave() throws Exception {
        AppPrefs prefs = PreferenceManager.getAppPrefs();
        prefs.addAddress(address("Oslo", 59));
        prefs.addAddress(address("Paris", 48));
        // The current address is a new Address object, not the saved one, yet Oslo comes out
        // ticked, so the activity matches it by content rather than by reference.
        prefs.setCurrentAddress(address("Oslo", 59));
        prefs.setUseCurrentLocation(false);
        ActivityController<LocationSettingsActivity> c = Robolectric.buildActivity(LocationSettingsActivity.class).setup();
        LocationSettingsActivity a = c.get();
        ListView list = a.findViewById(R.id.custom_location_list);
        AddressAdapter adapter = (AddressAdapter) list.getAdapter();
        CheckBox useCurrent = a.findViewById(R.id.checkBox);
        assertEquals(2, adapter.getCount());
        assertEquals("Paris", LocationUtils.addressToString(adapter.getItem(0))); // newest first
        assertEquals("Oslo", LocationUtils.addressToString(adapter.getCheckedAddress()));

        // Tapping row 0 ticks Paris and leaves the current-location box unticked.
        shadowOf(list).performItemClick(0);
        assertEquals("Paris", LocationUtils.addressToString(adapter.getCheckedAddress()));
        assertFalse(useCurrent.isChecked());

        // current location: waits for a fix
        TextView result = a.findViewById(R.id.current_location_result_text);
        View save = a.findViewById(R.id.save_location_button);
        useCurrent.setChecked(true);
        // Save stays disabled while the current-location box is ticked and no fix has arrived.
        assertFalse(save.isEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        // Feeds a GPS fix through the shadow LocationManager; the result text shows it as
        // "latitude, longitude", here "1.5, 2.5".
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix);
        until(() -> "1.5, 2.5".equals(result.getText().toString())); // looked up off the UI thread
        List<LocationListener> listeners = shadowOf(a.getSystemService(LocationManager.class)).getLocationUpdateListeners();
        c.pause(); // no updates while paused
        // Pausing must unregister exactly one location listener compared with the count taken just
        // before.
        assertEquals(listeners.size() - 1, shadowOf(a.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
        c.resume();
        // After resume, Save is enabled because a fix has already been received.
        assertTrue(save.isEnabled());
        useCurrent.setChecked(false);
        // Unticking the box brings back the address ticked before, Paris.
        assertEquals("Paris", LocationUtils.addressToString(adapter.getCheckedAddress()));

        // Add: an empty search finds nothing; a tapped result is added, ticked, saved
        Method geocoder = LocationUtils.class.getDeclaredMethod("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.invoke(null)).setFromLocation(Arrays.asList(address("Rome", 41)));
        a.findViewById(R.id.add_location_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText search = dialog.findViewById(R.id.editText);
        ListView found = dialog.findViewById(R.id.listView);
        // A search with empty text returns no results.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, found.getAdapter().getCount());
        search.setText("Rome");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, found.getAdapter().getCount()); // the lookup runs off the UI thread
        until(() -> found.getAdapter().getCount() == 1);
        shadowOf(found).performItemClick(0);
        // Tapping the found Rome row adds it as a third row, ticks it and stores it in AppPrefs.
        assertEquals(3, adapter.getCount());
        assertEquals("Rome", LocationUtils.addressToString(adapter.getCheckedAddress()));
        assertEquals(3, prefs.getAddresses().size());

        // Delete the ticked row: the tick moves
        a.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        assertEquals(2, prefs.getAddresses().size());
        // Rome was the ticked row, so after its removal the tick lands on Paris, now at row 0.
        assertEquals("Paris", LocationUtils.addressToString(adapter.getCheckedAddress()));

        // Save finishes the activity and writes the ticked address to both SnappiiApplication and
        // AppPrefs; latitude 48 is the value given to Paris by the helper.
        save.performClick();
        assertTrue(a.isFinishing());
        SnappiiApplication app = SnappiiApplication.getInstance();
        assertEquals("Paris", LocationUtils.addressToString(app.getAddress()));
        assertEquals(48, app.getLocation().getLatitude(), 0);
        assertEquals("Paris", LocationUtils.addressToString(prefs.getCurrentAddress()));
    }
}
