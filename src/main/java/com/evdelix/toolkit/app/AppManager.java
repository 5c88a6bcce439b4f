/*
 * Holds the app's version name and code in static fields, filled once from the package manager.
 * Also compares dotted version strings part by part: compareVersions splits each string on dots,
 * reads the leading digits of each part as a long, pads the shorter string with zeros and returns
 * at the first part that differs.
 */
package com.evdelix.toolkit.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evdelix.toolkit.logging.RLog;

public class AppManager {

	public enum VersionOrder {
		Earlier, Same, Later
	}

	/**
	 * The app's versionName and versionCode, set by RoamToolkit.onActivityCreate.
	 */
	public static String VERSION = "0";
	public static int BUILD = 0;

	private static final AppManager INSTANCE = new AppManager();

	public static AppManager getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("deprecation")
	public void loadVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A package without a versionName keeps the previous VERSION, which is "0" until set.
			if (info.versionName != null) {
				VERSION = info.versionName;
			}
			BUILD = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			RLog.e("Package info not found:", e);
		}
	}

	/**
	 * Compares dotted versions number by number, a missing or non-numeric part counting as 0.
	 * For example "1.4.12" is Earlier than "1.10", "1.0" is the Same as "1.0.0", and any version
	 * is the Same as or Later than an empty one.
	 * 
	 * @return The order of version relative to other.
	 */
	public VersionOrder compareVersions(String version, String other) {
		String[] ours = split(version);
		String[] theirs = split(other);
		// Looping to the longer length pads the shorter version with zeros, so "2" against "2.0.1"
		// compares 0 with 1 at the third part and is Earlier.
		int length = Math.max(ours.length, theirs.length);

		for (int i = 0; i < length; i++) {
			long ourPart = i < ours.length ? number(ours[i]) : 0;
			long theirPart = i < theirs.length ? number(theirs[i]) : 0;
			if (ourPart < theirPart) {
				return VersionOrder.Earlier;
			}
			if (ourPart > theirPart) {
				return VersionOrder.Later;
			}
		}
		return VersionOrder.Same;
	}

	private static String[] split(String version) {
		if (version == null) {
			return new String[0];
		}
		// The text is trimmed before splitting. An empty string gives one empty part, which number
		// reads as 0.
		return version.trim().split("\\.");
	}

	// The leading digits of the part, e.g. 3 for "3-beta".
	private static long number(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}
}
