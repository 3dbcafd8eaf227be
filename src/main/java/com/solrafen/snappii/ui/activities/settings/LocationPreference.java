/*
 * A settings row titled Location whose summary updateSummary fills on demand from the
 * application's address and the use-current-location flag.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.location.Address;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

public class LocationPreference extends Preference {

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(Utils.getLocalString("locationTitle", "Location"));
    }

    /**
     * Shows the application's address, or "current location" while that is used and unknown.
     */
    public void updateSummary() {
        Address address = SnappiiApplication.getInstance().getAddress();
        if (address != null) {
            // The address is checked first, so once an address is known it is shown even while
            // current location is in use.
            setSummary(LocationUtils.addressToString(address));
        } else if (PreferenceManager.getAppPrefs().getUseCurrentLocation()) {
            setSummary(Utils.getLocalString("currentLocation", "Current location"));
        } else {
            // Setting null clears any earlier summary, so old text does not stay when there is
            // neither an address nor current location.
            setSummary(null);
        }
    }
}
