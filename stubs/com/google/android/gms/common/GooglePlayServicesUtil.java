/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common).
 * The stand-in services are always available, so there is never an error to show.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * Returns null: with the services available there is no error the user could fix.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// The error code is ignored; the library builds a dialog for fixable codes.
		return null;
	}
}
