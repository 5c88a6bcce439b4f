/*
 * Two stateless Android helpers: hiding the soft keyboard and converting density-independent
 * pixels to screen pixels.
 */
package nz.co.prinotor.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers for the fragments.
 */
public final class Utils
{
	private Utils()
	{
	}

	/**
	 * Hides the soft keyboard of the focused view, if any.
	 */
	public static void hideKeypad(Activity activity)
	{
		// The keyboard is hidden through the focused view's window token; with nothing focused
		// there is no token and nothing is done.
		View focused = activity.getCurrentFocus();
		if (focused != null)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	public static float dpToPixels(Context context, int dp)
	{
		// Scales by the display density: 16 dp at density 2.0 gives 32.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
