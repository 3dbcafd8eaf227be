package com.solrafen.snappii.preferences;

import android.content.SharedPreferences;
import android.location.Address;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Location settings: saved addresses (oldest first, as JSON), the current address, whether the
 * device location is used, and the distance unit.
 */
public class AppPrefs {

    private static final String ADDRESSES = "addresses";
    private static final String CURRENT_ADDRESS = "current_address";
    private static final String USE_CURRENT_LOCATION = "use_current_location";
    private static final String DISTANCE_UNITS = "distance_units";
    private final SharedPreferences prefs;

    AppPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public List<Address> getAddresses() {
        List<Address> result = new ArrayList<Address>();
        for (String json : getAddressJsons()) {
            result.add(fromJson(json));
        }
        return result;
    }

    public void addAddress(Address address) {
        List<String> all = getAddressJsons();
        String json = toJson(address);
        if (!all.contains(json)) {
            all.add(json);
            saveAddresses(all);
        }
    }

    public void deleteAddress(Address address) {
        List<String> all = getAddressJsons();
        if (all.remove(toJson(address))) {
            saveAddresses(all);
        }
    }

    public Address getCurrentAddress() {
        String json = prefs.getString(CURRENT_ADDRESS, null);
        return json == null ? null : fromJson(json);
    }

    public void setCurrentAddress(Address address) {
        if (address == null) {
            prefs.edit().remove(CURRENT_ADDRESS).commit();
        } else {
            prefs.edit().putString(CURRENT_ADDRESS, toJson(address)).commit();
        }
    }

    public boolean getUseCurrentLocation() {
        return prefs.getBoolean(USE_CURRENT_LOCATION, true);
    }

    public void setUseCurrentLocation(boolean use) {
        prefs.edit().putBoolean(USE_CURRENT_LOCATION, use).commit();
    }

    public String getDistanceUnits() {
        return prefs.getString(DISTANCE_UNITS, "mi");
    }

    public void setDistanceUnits(String units) {
        prefs.edit().putString(DISTANCE_UNITS, units).commit();
    }

    private List<String> getAddressJsons() {
        List<String> result = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(prefs.getString(ADDRESSES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getJSONObject(i).toString());
            }
        } catch (JSONException e) {
            // unreadable list: start again
        }
        return result;
    }

    private void saveAddresses(List<String> jsons) {
        prefs.edit().putString(ADDRESSES, "[" + android.text.TextUtils.join(",", jsons) + "]").commit();
    }

    private static String toJson(Address address) {
        try {
            JSONArray lines = new JSONArray();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.put(address.getAddressLine(i));
            }
            JSONObject o = new JSONObject().put("lines", lines)
                    .put("locality", address.getLocality()).put("country", address.getCountryName());
            if (address.hasLatitude() && address.hasLongitude()) {
                o.put("latitude", address.getLatitude()).put("longitude", address.getLongitude());
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Address fromJson(String json) {
        Address address = new Address(Locale.getDefault());
        try {
            JSONObject o = new JSONObject(json);
            JSONArray lines = o.optJSONArray("lines");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                address.setAddressLine(i, lines.getString(i));
            }
            address.setLocality(o.optString("locality", null));
            address.setCountryName(o.optString("country", null));
            if (o.has("latitude")) {
                address.setLatitude(o.getDouble("latitude"));
                address.setLongitude(o.getDouble("longitude"));
            }
        } catch (JSONException e) {
            // keeps what was read
        }
        return address;
    }
}
