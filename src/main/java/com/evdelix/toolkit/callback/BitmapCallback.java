/*
 * Receives the result of a bitmap load, which may be null.
 */
package com.evdelix.toolkit.callback;

import android.graphics.Bitmap;

public interface BitmapCallback {

	/**
	 * @param bitmap The loaded bitmap, or null when none could be loaded.
	 */
	void onResult(Bitmap bitmap);
}
