/*
 * Chooses, at init, a single process-wide strategy from AppPrefs: either follow the device through
 * CurrentLocationProvider, or hold the saved address with its coordinates. getStrategy returns
 * null until init has run, and running init again stops the old device updates before replacing
 * the strategy. Both strategies read distance units from AppPrefs on every call, and initLocation
 * also saves the address back to AppPrefs.
 */
package com.solrafen.snappii.application.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.LocationUtils;

/**
 * The application's location: the device's current location or a saved address, as AppPrefs says.
 */
public class LocationProvider {

    /**
     * Null until the first init.
     */
    private static LocationStrategy strategy;

    public static void init(Context context) {
        // Stops the old strategy's updates; otherwise its provider would keep taking fixes after
        // being replaced.
        if (strategy instanceof CurrentLocationStrategy) {
            ((CurrentLocationStrategy) strategy).provider.onStopUpdate();
        }
        AppPrefs prefs = PreferenceManager.getAppPrefs();
        if (prefs.getUseCurrentLocation()) {
            strategy = new CurrentLocationStrategy(context);
        } else {
            Address address = prefs.getCurrentAddress();
            // The saved address gives the location only when it has both latitude and longitude;
            // otherwise the location is null.
            strategy = new Strategy(toLocation(address), address);
        }
    }

    public static LocationStrategy getStrategy() {
        return strategy;
    }

    private static Location toLocation(Address address) {
        if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
            return null;
        }
        // The provider name is only a label; only latitude and longitude are set, so the fix time
        // stays 0.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(address.getLatitude());
        location.setLongitude(address.getLongitude());
        return location;
    }

    public interface LocationStrategy {
        Location getLocation();

        Address getAddress();

        String getDistanceUnits();

        void initLocation(Location location, Address address);
    }

    /**
     * Keeps a given location and address (a saved address).
     */
    private static class Strategy implements LocationStrategy {
        protected Location location;
        protected Address address;

        Strategy(Location location, Address address) {
            this.location = location;
            this.address = address;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public Address getAddress() {
            return address;
        }

        @Override
        public String getDistanceUnits() {
            return PreferenceManager.getAppPrefs().getDistanceUnits();
        }

        @Override
        public void initLocation(Location location, Address address) {
            this.location = location;
            this.address = address;
            // Saved so that the next init, when not following the device, starts from this
            // address.
            PreferenceManager.getAppPrefs().setCurrentAddress(address);
        }
    }

    /**
     * Follows the device: starts from its last known fix and takes each new one.
     */
    private static class CurrentLocationStrategy extends Strategy implements OnLocationUpdatedListener {
        final CurrentLocationProvider provider;

        CurrentLocationStrategy(Context context) {
            super(null, null);
            provider = new CurrentLocationProvider(context);
            // Seeded with the last known fix so getLocation has a value before the first update;
            // it may still be null.
            location = provider.getLastKnownLocation();
            // Added before starting so that neither a start error nor an early fix is missed.
            provider.addLocationUpdateListener(this);
            provider.onStartUpdate();
        }

        @Override
        public Address getAddress() {
            // The address is looked up lazily and cached until the next fix clears it; with no
            // location it stays null.
            if (address == null && location != null) {
                address = LocationUtils.getAddressByLocation(location);
            }
            return address;
        }

        @Override
        public void onLocationUpdated(Location location) {
            // A new fix also replaces any location set through initLocation.
            this.location = location;
            // Clearing the address forces a fresh lookup for the new fix on the next getAddress.
            address = null;
        }

        /**
         * Errors are ignored; the strategy keeps whatever location it already has.
         */
        @Override
        public void onError(Throwable t) {
        }
    }
}
