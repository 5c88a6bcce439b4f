/*
 * Stand-in for Google Play services' LocationListener (com.google.android.gms.location).
 * Fixes come from Android's LocationManager through the stand-in LocationClient.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);
}
