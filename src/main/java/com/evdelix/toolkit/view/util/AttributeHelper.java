package com.evdelix.toolkit.view.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;

import com.evdelix.toolkit.view.ViewHelper;

/**
 * Each getter obtains a single-attribute TypedArray, reads index 0 and recycles it.
 */
public class AttributeHelper {
	private static final String TAG = "AttributeHelper";
	
	public static String getText(Context context, AttributeSet attrs) {
		return AttributeHelper.getTextAttr(android.R.attr.text, context, attrs);
	}
	
	public static String getHint(Context context, AttributeSet attrs) {
		return AttributeHelper.getTextAttr(android.R.attr.hint, context, attrs);
	}
	
	public static int getMaxLength(Context context, AttributeSet attrs, int defaultValue) {
		return AttributeHelper.getIntAttr(android.R.attr.maxLength, context, attrs, defaultValue);
	}	
	
	public static int getInputType(Context context, AttributeSet attrs) {
		// Falls back to plain text input when inputType is absent.
		return AttributeHelper.getInputType(context, attrs, InputType.TYPE_CLASS_TEXT);
	}
	
	public static int getInputType(Context context, AttributeSet attrs, int defaultValue) {
		return AttributeHelper.getIntAttr(android.R.attr.inputType, context, attrs, defaultValue);
	}
	
	public static int getTextSize(Context context, AttributeSet attrs, int defaultValue) {
		return AttributeHelper.getDimensionPixelSize(android.R.attr.textSize, context, attrs, defaultValue);		
	}
	
	/**
	 * Get a string attribute value.
	 * 
	 * @param attr Attribute Id.
	 * @param context Context of the View or Layout.
	 * @param attrs AttributeSet within that Context.
	 * @return Returns the attribute string if found, otherwise null.
	 */
	public static String getTextAttr(int attr, Context context, AttributeSet attrs) {
		// Stays null when attrs is null or the attribute holds no text.
		String returnObject = null;
		
		if (attrs != null) {
			int[] attrId = new int[] { attr };
			TypedArray array = context.obtainStyledAttributes(attrs, attrId);
			
			if ((array != null) && array.length() != 0) {
				CharSequence text = array.getText(0);
				if (text != null) {
					returnObject = text.toString();
				}
				
				// Recycled only after the value is read; reading a recycled array fails.
				array.recycle();
			}
		}
		
		return returnObject;
	}
	
	/**
	 * Get an integer attribute value.
	 * 
	 * @param attr Attribute Id.
	 * @param context Context of the View or Layout.
	 * @param attrs AttributeSet within that Context.
	 * @param defaultValue Default value to return if attribute not found.
	 * @return Returns the attribute int if found, otherwise default.
	 */
	public static int getIntAttr(int attr, Context context, AttributeSet attrs, int defaultValue) {
		int returnObject = defaultValue;
		
		if (attrs != null) {
			int[] attrId = new int[] { attr };
			TypedArray array = context.obtainStyledAttributes(attrs, attrId);
			
			if ((array != null) && array.length() != 0) {
				// Index 0, since the array holds only the requested attribute.
				returnObject = array.getInt(0, defaultValue);
				
				array.recycle();
			}
		}
		
		return returnObject;
	}
	
	/**
	 * Get a dimension attribute value in pixels.
	 * 
	 * @param attr Attribute Id.
	 * @param context Context of the View or Layout.
	 * @param attrs AttributeSet within that Context.
	 * @param defaultPixels Default pixels if attribute not found, in DPs.
	 * @return Returns the attribute int in pixels if found, otherwise default number of pixels.
	 */
	public static int getDimensionPixelSize(int attr, Context context, AttributeSet attrs, int defaultPixels) {
		// The default is given in dp and converted first, so a missing attribute yields pixels
		// just like a found one.
		int returnObject = ViewHelper.px(defaultPixels);
		
		if (attrs != null) {
			int[] attrId = new int[] { attr };
			TypedArray array = context.obtainStyledAttributes(attrs, attrId);
			
			if ((array != null) && array.length() != 0) {	
				// Result is in whole pixels.
				returnObject = array.getDimensionPixelSize(0, returnObject);
				
				array.recycle();
			}
		}
		
		return returnObject;
	}
}
