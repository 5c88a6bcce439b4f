/*
 * Sends toolkit log messages to android.util.Log under one tag, joining any number of objects with
 * spaces. The static Enabled switch silences every level at once.
 */
package com.evdelix.toolkit.logging;

import android.util.Log;

/**
 * Toolkit logging class. Log Messages using the RLog to prevent clogging up the logcat in release builds.
 * Override the public static Enabled value to enable / disable.
 */
public class RLog {
	public static boolean Enabled = true;
	private static final String TAG = "RoamToolkit";

	public static void d(Object... toLog) {
		if (Enabled) Log.d(TAG, combineObjectsToString(toLog));
	}

	public static void e(Object... toLog) {
		if (Enabled) Log.e(TAG, combineObjectsToString(toLog));
	}

	public static void i(Object... toLog) {
		if (Enabled) Log.i(TAG, combineObjectsToString(toLog));
	}

	/**
	 * A debug line wrapped in stars, easy to spot in the logcat.
	 */
	public static void star(Object... toLog) {
		if (Enabled) Log.d(TAG, "***** " + combineObjectsToString(toLog) + "*****");
	}

	// Joins the items with spaces; a null item prints as "[null]".
	private static String combineObjectsToString(Object... objectsToLog) {
		// A null array, as from an explicit null cast to Object[], prints as "null", unlike a null
		// item.
		if (objectsToLog == null) return "null";
		StringBuilder finalString = new StringBuilder();

		for (Object objectToLog : objectsToLog) {
			if (objectToLog != null)
				finalString.append(objectToLog.toString());
			else finalString.append("[null]");
			// A space follows every item, so the message always ends with one; star relies on this
			// before its closing stars.
			finalString.append(" ");
		}

		return finalString.toString();
	}
}
