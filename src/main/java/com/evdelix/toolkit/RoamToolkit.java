/*
 * Static hooks that an activity calls from its own lifecycle methods. Only creation does any work:
 * it hands the application context to the font and version singletons, so that later getFont calls
 * and reads of VERSION and BUILD have something to use.
 */
package com.evdelix.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evdelix.toolkit.app.AppManager;
import com.evdelix.toolkit.fonts.FontManager;

/**
 * Lifecycle hooks that activities forward to the toolkit.
 */
public class RoamToolkit {

	/**
	 * Gives the toolkit the application context: FontManager's assets and AppManager's VERSION and
	 * BUILD.
	 */
	public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
		Context context = activity.getApplicationContext();
		FontManager.getInstance().setContext(context);
		AppManager.getInstance().loadVersion(context);
	}

	// The toolkit keeps no per-activity state, so the other hooks have nothing to do.
	public static void onActivityResume(Activity activity) {
	}

	public static void onActivityPause(Activity activity) {
	}

	public static void onActivityDestroy(Activity activity) {
	}
}
