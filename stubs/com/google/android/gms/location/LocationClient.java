/*
 * Stand-in for Google Play services' LocationClient (com.google.android.gms.location).
 * Play services isn't on this device, so the client hands on to Android's own LocationManager:
 * connecting always succeeds, the last location and the updates come from the device's location
 * providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	private final LocationManager locationManager;
	private final ConnectionCallbacks connectionCallbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, ProviderListener> listeners = new HashMap<LocationListener, ProviderListener>();
	private boolean connected;

	/**
	 * The services are always available here, so the failure listener is never called.
	 */
	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	/**
	 * Asynchronous: onConnected is called later on the main thread, on every connect.
	 */
	@Override
	public void connect() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				connectionCallbacks.onConnected(null);
			}
		});
	}

	/**
	 * Stops all updates and drops a connection still pending. onDisconnected is not called.
	 */
	@Override
	public void disconnect() {
		mainHandler.removeCallbacksAndMessages(null);
		for (ProviderListener providerListener : listeners.values()) {
			locationManager.removeUpdates(providerListener);
		}
		listeners.clear();
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 * The newest of the providers' last known locations, or null when none has a fix.
	 */
	public Location getLastLocation() {
		// Play services' LocationClient throws IllegalStateException when this is called before
		// onConnected; this stub has no connection check and answers whether or not connect was
		// called.
		Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * Asks every location provider except the passive one for fixes at the request's interval,
	 * delivered on the main thread. A second request for the same listener replaces the first.
	 */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		ProviderListener providerListener = listeners.get(listener);
		if (providerListener == null) {
			providerListener = new ProviderListener(listener);
			listeners.put(listener, providerListener);
		}
		List<String> providers = locationManager.getAllProviders();
		for (String provider : providers) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				// Only the interval is read here. The request's priority and fastest interval are
				// ignored, whereas Play services uses the priority to trade power for accuracy and
				// never delivers updates faster than the fastest interval.
				locationManager.requestLocationUpdates(provider, request.getInterval(), 0,
						providerListener, Looper.getMainLooper());
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		ProviderListener providerListener = listeners.remove(listener);
		if (providerListener != null) {
			locationManager.removeUpdates(providerListener);
		}
	}

	/**
	 * Passes the fixes of Android's providers on to the app's listener.
	 */
	private static class ProviderListener implements android.location.LocationListener {

		private final LocationListener listener;

		ProviderListener(LocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(location);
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
}
