/*
 * Registers itself with LocationManager for GPS and network updates and passes each fix to its
 * listeners; onStartUpdate and onStopUpdate bracket that registration. getLastKnownLocation picks
 * the newer of the two providers' cached fixes without registering anything. A missing permission
 * reaches listeners through onError when updates start, and makes getLastKnownLocation return
 * null.
 */
package com.solrafen.snappii.application.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the device's location fixes (GPS and network providers) to its listeners.
 */
public class CurrentLocationProvider implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager locationManager;
    private final List<OnLocationUpdatedListener> listeners = new ArrayList<>();

    public CurrentLocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void addLocationUpdateListener(OnLocationUpdatedListener listener) {
        listeners.add(listener);
    }

    public void onStartUpdate() {
        try {
            for (String provider : PROVIDERS) {
                // Only providers the device has are requested, because asking for an unknown one
                // throws IllegalArgumentException. Updates come at most every 1000 ms, with no
                // minimum distance.
                if (locationManager.getAllProviders().contains(provider)) {
                    // fixes arrive on the main thread, whichever thread starts the updates (the loader's, too)
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // A SecurityException ends the loop, so later providers are not requested; for
            // example, if GPS is refused, network is never asked.
            for (OnLocationUpdatedListener listener : listeners) {
                listener.onError(e);
            }
        }
    }

    public void onStopUpdate() {
        // Removes this listener from every provider at once.
        locationManager.removeUpdates(this);
    }

    /**
     * The newest fix the providers already have, or null (also without the permission).
     */
    public Location getLastKnownLocation() {
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix by time wins: GPS at t=100 and network at t=150 gives the network
                // fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no such provider: no fix
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        for (OnLocationUpdatedListener listener : listeners) {
            // Each fix goes to every listener in the order they were added.
            listener.onLocationUpdated(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
