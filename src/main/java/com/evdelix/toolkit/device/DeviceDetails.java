/*
 * Caches the screen width in a static field, read from the activity's default display. The value
 * stays as last computed, so a rotation needs another computeValues call.
 */
package com.evdelix.toolkit.device;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceDetails {

	private static int screenWidth;

	/**
	 * Reads the display size; getScreenWidth returns 0 until this has been called.
	 */
	public static void computeValues(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getScreenWidth() {
		return screenWidth;
	}
}
