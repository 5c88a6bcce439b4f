package com.evdelix.toolkit.view.util;

import com.evdelix.toolkit.view.ViewHelper;

/**
 * Values are computed once at class load, using the density ViewHelper.px reports then.
 */
public class Padding {

	@SuppressWarnings("unused")
	private static final String TAG = "Padding";
	
	/**
	 * Holds constants only and is not instantiated.
	 */
	private Padding() {
		
	}
	
	/**
	 * Padding of 5dp, in pixels.
	 */
	public static final int OF_5 = ViewHelper.px(5.0f);
	
	/**
	 * Padding of 7dp, in pixels.
	 */
	public static final int OF_7 = ViewHelper.px(7.0f);
	
	/**
	 * Padding of 10dp, in pixels.
	 */
	public static final int OF_10 = ViewHelper.px(10.0f);
	
	/**
	 * Padding of 12dp, in pixels.
	 */
	public static final int OF_12 = ViewHelper.px(12.0f);
	
	/**
	 * Padding of 15dp, in pixels.
	 */
	public static final int OF_15 = ViewHelper.px(15.0f);
}
