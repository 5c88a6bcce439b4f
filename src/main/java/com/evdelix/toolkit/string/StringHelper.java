/*
 * Treats several empty forms of text as absent. The "null" check is exact and case-sensitive, so "
 * null " or "NULL" count as present.
 */
package com.evdelix.toolkit.string;

public class StringHelper {

	private static final String NULL_STRING = "null";

	/**
	 * True for null, empty or blank text and for the literal text "null" the server sends.
	 */
	public static boolean isNull(String string) {
		return string == null || string.trim().length() == 0 || NULL_STRING.equals(string);
	}

	public static boolean notNull(String string) {
		return !isNull(string);
	}

	/**
	 * The text itself, or "" when isNull.
	 */
	public static String optString(String string) {
		return isNull(string) ? "" : string;
	}
}
