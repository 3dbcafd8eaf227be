/*
 * Turns free text into addresses, a location into one address, and an address into a single
 * display line, all through one cached Geocoder. Below API 33 the text lookup calls the blocking
 * Geocoder method. From API 33 on it uses the listener form and blocks the caller on a latch until
 * a callback arrives or 30 seconds pass. Text lookup failures surface as IOException, while the
 * location lookup falls back to bare coordinates.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import com.solrafen.snappii.SnappiiApplication;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Address lookups through android.location.Geocoder.
 */
public class LocationUtils {

    /**
     * Cached together with the context it was built from; both fields are read and written only
     * inside the synchronized geocoder().
     */
    private static Geocoder geocoder;
    private static Context geocoderContext;

    // One Geocoder per application context.
    private static synchronized Geocoder geocoder() {
        Context context = SnappiiApplication.getContext();
        if (geocoder == null || geocoderContext != context) {
            // The locale is read only when the Geocoder is built, so a later change of the default
            // locale takes effect only when the application context object changes.
            geocoder = new Geocoder(context, Locale.getDefault());
            geocoderContext = context;
        }
        return geocoder;
    }

    @SuppressWarnings("deprecation")
    public static List<Address> getAddressFromString(String text, int max) throws IOException {
        final List<Address> result = new ArrayList<>();
        // Null, empty or whitespace-only text returns an empty list without touching the Geocoder.
        if (StringUtils.isBlank(text)) {
            return result;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            List<Address> addresses = geocoder().getFromLocationName(text, max);
            if (addresses != null) {
                result.addAll(addresses);
            }
            return result;
        }
        // API 33+: the listener form, waited for here (it answers on another thread).
        final String[] error = new String[1];
        // Starts at one, so whichever callback arrives first releases the waiting caller.
        final CountDownLatch done = new CountDownLatch(1);
        geocoder().getFromLocationName(text, max, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                result.addAll(addresses);
                // countDown comes after addAll, so the waiting thread sees the added addresses
                // once await returns.
                done.countDown();
            }

            @Override
            public void onError(String message) {
                // String.valueOf turns a null message into "null", so any onError call leaves a
                // non-null error that is thrown after the wait.
                error[0] = String.valueOf(message);
                done.countDown();
            }
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new IOException("Geocoder timed out");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error[0] != null) {
            throw new IOException(error[0]);
        }
        return result;
    }

    /**
     * The address at the location; a bare address holding its coordinates when the lookup finds
     * none; null for a null location.
     */
    public static Address getAddressByLocation(Location location) {
        if (location == null) {
            return null;
        }
        try {
            List<Address> addresses = geocoder().getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            // no geocoder service: fall back to the coordinates
        }
        // Holds only the coordinates, which addressToString then prints as "latitude, longitude".
        Address address = new Address(Locale.getDefault());
        address.setLatitude(location.getLatitude());
        address.setLongitude(location.getLongitude());
        return address;
    }

    public static String addressToString(Address address) {
        if (address == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is skipped; null
        // lines are joined as empty text.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            parts.add(address.getAddressLine(i));
        }
        if (parts.isEmpty()) {
            for (String part : new String[]{address.getLocality(), address.getCountryName()}) {
                if (StringUtils.isNotBlank(part)) {
                    parts.add(part);
                }
            }
        }
        if (parts.isEmpty() && address.hasLatitude() && address.hasLongitude()) {
            // Example: with no lines, locality or country, latitude 40.0 and longitude -74.5 give
            // "40.0, -74.5"; with no coordinates either, the empty join gives "".
            return address.getLatitude() + ", " + address.getLongitude();
        }
        return StringUtils.join(parts, ", ");
    }
}
