/*
 * Lets a GradientDrawable take its corner radii from a CornerRadius. setCorners copies the four
 * radii at the time of the call, so later changes to that object only reach the drawable when it
 * is called again.
 */
package com.evdelix.toolkit.drawable;

import android.graphics.drawable.GradientDrawable;

import com.evdelix.toolkit.view.util.CornerRadius;

/**
 * Rectangle background with a radius per corner; fill and border come from GradientDrawable.
 */
public class RoundedDrawable extends GradientDrawable {

	public void setCorners(CornerRadius corners) {
		// Two values (x and y) per corner, clockwise from the top left.
		setCornerRadii(new float[] {
				corners.topLeft, corners.topLeft,
				corners.topRight, corners.topRight,
				corners.bottomRight, corners.bottomRight,
				corners.bottomLeft, corners.bottomLeft });
	}
}
