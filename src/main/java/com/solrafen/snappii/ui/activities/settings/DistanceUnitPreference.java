/*
 * A list preference whose storage is AppPrefs: setPersistent(false) stops the framework from
 * saving it, setValue copies each chosen value into AppPrefs and refreshes the summary, and
 * updateSummary reads the stored value back in through the same setValue.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

/**
 * The distance unit ("mi" or "km"), kept in AppPrefs rather than in the preference's own storage.
 */
public class DistanceUnitPreference extends ListPreference {

    public DistanceUnitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setTitle(Utils.getLocalString("distanceUnits", "Distance units"));
        setEntries(new CharSequence[]{Utils.getLocalString("miles", "Miles"), Utils.getLocalString("kilometers", "Kilometers")});
        // Values line up with entries by index: "mi" pairs with Miles and "km" with Kilometers.
        setEntryValues(new CharSequence[]{"mi", "km"});
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        PreferenceManager.getAppPrefs().setDistanceUnits(value);
        // getEntry looks up the label by the value's index, so "km" gives "Kilometers"; a value
        // that matches neither gives a null summary.
        setSummary(getEntry());
    }

    public void updateSummary() {
        // Going through setValue also writes the stored value back into AppPrefs.
        setValue(PreferenceManager.getAppPrefs().getDistanceUnits());
    }
}
