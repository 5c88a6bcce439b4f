/*
 * Stand-in for the Localytics analytics SDK (com.localytics.android.Localytics).
 * The analytics service can't be had here: session opens and closes are kept in memory until
 * upload, which writes them to the log and clears them; nothing is sent anywhere.
 */
package com.localytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Localytics {

	private static final String TAG = "Localytics";

	private static final List<String> pending = new ArrayList<String>();
	private static boolean sessionOpen;

	private Localytics() {
	}

	/**
	 * Opens a session unless one is open.
	 */
	public static synchronized void openSession() {
		if (!sessionOpen) {
			sessionOpen = true;
			pending.add("open " + System.currentTimeMillis());
		}
	}

	/**
	 * Closes the open session, if any.
	 */
	public static synchronized void closeSession() {
		if (sessionOpen) {
			sessionOpen = false;
			pending.add("close " + System.currentTimeMillis());
		}
	}

	/**
	 * "Uploads" the recorded session events to the log.
	 */
	public static synchronized void upload() {
		for (String event : pending) {
			Log.i(TAG, "upload: session " + event);
		}
		pending.clear();
	}
}
