/*
 * A mutable holder of four corner radii. All of them are 0 until set, and setAll gives every
 * corner the same value.
 */
package com.evdelix.toolkit.view.util;

/**
 * The four corner radii of a rounded shape, in pixels.
 */
public class CornerRadius {
	public float topLeft;
	public float topRight;
	public float bottomLeft;
	public float bottomRight;

	public void setAll(float radius) {
		topLeft = radius;
		topRight = radius;
		bottomLeft = radius;
		bottomRight = radius;
	}
}
