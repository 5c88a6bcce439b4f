/*
 * Defers work until a view has been laid out. It registers a one-shot global layout listener that
 * removes itself before running the task, so a task that triggers another layout does not run a
 * second time.
 */
package com.evdelix.toolkit.view.util;

import android.view.View;
import android.view.ViewTreeObserver;

public class LayoutHelper {

	/**
	 * Runs the runnable once, after the next layout pass of the view.
	 */
	public static void runOnNextLayout(final View view, final Runnable runnable) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The view's current observer, since it changes when the view is attached.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				runnable.run();
			}
		});
	}
}
