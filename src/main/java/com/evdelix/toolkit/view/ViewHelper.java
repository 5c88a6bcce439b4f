/*
 * Converts dp to pixels, rounding to the nearest pixel: 1.5 dp at density 1.5 is 2.25, which gives
 * 2.
 */
package com.evdelix.toolkit.view;

import android.content.res.Resources;

public class ViewHelper {

	/**
	 * Converts dp to whole pixels with the system density, so no Context is needed.
	 */
	public static int px(float dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
