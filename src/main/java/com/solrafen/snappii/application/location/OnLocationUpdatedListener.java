/*
 * Callback for location fixes and for errors raised when CurrentLocationProvider starts updates.
 */
package com.solrafen.snappii.application.location;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);

    void onError(Throwable t);
}
