/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms.location).
 * Holds the wanted update interval that the stand-in LocationClient passes on to Android's
 * LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	/** Most accurate fixes: the stand-in LocationClient asks every location provider. */
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/** Milliseconds between updates; 0 until set, i.e. as often as fixes come. */
	private long interval;
	/** Kept as given; LocationManager has no lower bound of its own to pass it to. */
	private long fastestInterval;
	/**
	 * Play services defaults to balanced-power priority and a one-hour interval; here the defaults
	 * are high accuracy and 0.
	 */
	private int priority = PRIORITY_HIGH_ACCURACY;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
