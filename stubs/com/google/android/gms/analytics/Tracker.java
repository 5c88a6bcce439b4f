/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, Play services).
 * The analytics service can't be had here: hits are kept in memory and written to the log,
 * nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** Key of the screen name added to each hit. */
	public static final String SCREEN_NAME = "screenName";

	private static final String TAG = "Tracker";

	private final String trackingId;
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
	private String screenName;

	public Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * The screen name that later hits carry.
	 */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null && !hit.containsKey(SCREEN_NAME)) {
			hit.put(SCREEN_NAME, screenName);
		}
		sentHits.add(hit);
		Log.i(TAG, trackingId + " " + hit);
	}

	/**
	 * The hits sent so far, oldest first.
	 */
	public synchronized List<Map<String, String>> getSentHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sentHits));
	}
}
