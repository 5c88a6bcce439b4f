/*
 * Hides the soft keyboard through the system input method service, using the window token of the
 * given view. The view must be attached to a window for it to have a token.
 */
package com.evdelix.toolkit.keyboard;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

	/**
	 * Hides the soft keyboard of the window the view is in.
	 */
	public static void hideKeyboard(View view) {
		InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
