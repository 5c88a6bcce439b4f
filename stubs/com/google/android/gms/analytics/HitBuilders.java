/*
 * Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics, Play services).
 * The analytics service can't be had here; a hit is a plain map that the stand-in Tracker keeps.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/** Key of a hit's kind. */
	public static final String HIT_TYPE = "hitType";

	/**
	 * Builds a screen-view hit; the screen's name is the one set on the Tracker.
	 */
	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put(HIT_TYPE, "appview");
			return hit;
		}
	}
}
