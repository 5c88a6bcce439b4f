/*
 * Casts through Class.isInstance and Class.cast, so callers test the result for null instead of
 * catching ClassCastException.
 */
package com.evdelix.toolkit.object;

/**
 * Safe cast.
 */
public class SC {

	/**
	 * Returns the object as the given class, or null when it is null or not an instance of it.
	 */
	public static <T> T ast(Object object, Class<T> type) {
		if (type.isInstance(object)) {
			return type.cast(object);
		}
		return null;
	}
}
