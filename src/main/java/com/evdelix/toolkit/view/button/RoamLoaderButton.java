/*
 * Builds a horizontal, centred button from two child views: a label, then a spinner that stays
 * gone until setLoading(true). setup reads the attributes once. It turns the three fill colours
 * into a state list of rounded backgrounds and the three text colours into a ColorStateList on the
 * label. After construction the loading flag is the only state, and performClick checks it.
 */
package com.evdelix.toolkit.view.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdelix.toolkit.R;
import com.evdelix.toolkit.drawable.RoundedDrawable;
import com.evdelix.toolkit.fonts.FontManager;
import com.evdelix.toolkit.view.ViewHelper;
import com.evdelix.toolkit.view.util.AttributeHelper;
import com.evdelix.toolkit.view.util.CornerRadius;
import com.evdelix.toolkit.view.util.Padding;

/**
 * RoamLoaderButton<br><br>
 * 
 * A rounded button whose label (android:text, android:textSize) is followed by a spinner while it
 * is loading.<br><br>
 * 
 * <i>Styleable</i><br>
 * Supported by AttributeSets.<br>
 * Please see: R.styleable.RoamLoaderButton<br>
 * 
 */
public class RoamLoaderButton extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "RoamLoaderButton";
	private static final int[] ATTRS = R.styleable.RoamLoaderButton;

	/**
	 * A negative attribute id matches when that state is absent, so this entry stands for the
	 * disabled state.
	 */
	private static final int[] STATE_DISABLED = new int[] { -android.R.attr.state_enabled };
	private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
	/**
	 * An empty state set matches every view, so it must be added last to act as the fallback.
	 */
	private static final int[] STATE_DEFAULT = new int[] {};

	private TextView label;
	private ProgressBar loader;
	private boolean loading;

	public RoamLoaderButton(Context context) {
		super(context);
		setup(context, null);
	}

	public RoamLoaderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public RoamLoaderButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	private void setup(Context context, AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		label = new TextView(context);
		// The label follows the button's pressed and enabled states for its text colour.
		label.setDuplicateParentStateEnabled(true);
		loader = new ProgressBar(context);
		loader.setVisibility(View.GONE);

		// The one-argument constructor passes a null AttributeSet; every getter below then falls
		// back to the default it is given.
		TypedArray array = context.obtainStyledAttributes(attrs, ATTRS);

		// As in RoamTextView, cornerRadius is the fallback for each corner.
		CornerRadius corners = new CornerRadius();
		float defaultRadius = array.getDimension(R.styleable.RoamLoaderButton_cornerRadius, 0f);
		corners.setAll(defaultRadius);
		corners.topLeft = array.getDimension(R.styleable.RoamLoaderButton_topLeftCornerRadius, defaultRadius);
		corners.topRight = array.getDimension(R.styleable.RoamLoaderButton_topRightCornerRadius, defaultRadius);
		corners.bottomLeft = array.getDimension(R.styleable.RoamLoaderButton_bottomLeftCornerRadius, defaultRadius);
		corners.bottomRight = array.getDimension(R.styleable.RoamLoaderButton_bottomRightCornerRadius, defaultRadius);
		int borderWidth = (int) array.getDimension(R.styleable.RoamLoaderButton_borderWidth, 0f);
		// With no borderColor the stroke colour is 0, which is fully transparent, so the button
		// shows no visible border unless both width and colour are set.
		int borderColor = array.getColor(R.styleable.RoamLoaderButton_borderColor, 0x0);

		// Selected (pressed) and disabled colours fall back to the default ones.
		int defaultColor = array.getColor(R.styleable.RoamLoaderButton_defaultColor, 0x0);
		int selectedColor = array.getColor(R.styleable.RoamLoaderButton_selectedColor, defaultColor);
		int disabledColor = array.getColor(R.styleable.RoamLoaderButton_disabledColor, defaultColor);
		// The fallback is the fresh TextView's theme colour, read before the label's colours are
		// replaced below.
		int defaultTextColor = array.getColor(R.styleable.RoamLoaderButton_defaultTextColor, label.getCurrentTextColor());
		int selectedTextColor = array.getColor(R.styleable.RoamLoaderButton_selectedTextColor, defaultTextColor);
		int disabledTextColor = array.getColor(R.styleable.RoamLoaderButton_disabledTextColor, defaultTextColor);

		// Is -1 when customFont is absent, so getFont gives null and the label keeps the default
		// typeface.
		int font = array.getInt(R.styleable.RoamLoaderButton_customFont, -1);
		int loaderSize = array.getDimensionPixelSize(R.styleable.RoamLoaderButton_loaderSize, ViewHelper.px(20));
		int loaderMarginLeft = array.getDimensionPixelSize(R.styleable.RoamLoaderButton_loaderMarginLeft, Padding.OF_10);
		int loaderMarginRight = array.getDimensionPixelSize(R.styleable.RoamLoaderButton_loaderMarginRight, 0);
		array.recycle();

		// StateListDrawable picks the first entry whose states match, so disabled outranks
		// pressed: a pressed disabled button still shows the disabled colour.
		StateListDrawable background = new StateListDrawable();
		background.addState(STATE_DISABLED, roundedBackground(disabledColor, borderWidth, borderColor, corners));
		background.addState(STATE_PRESSED, roundedBackground(selectedColor, borderWidth, borderColor, corners));
		background.addState(STATE_DEFAULT, roundedBackground(defaultColor, borderWidth, borderColor, corners));
		setBackgroundDrawable(background);

		// Uses the same order as the background: the first matching state set wins, and colour i
		// goes with state set i.
		label.setTextColor(new ColorStateList(
				new int[][] { STATE_DISABLED, STATE_PRESSED, STATE_DEFAULT },
				new int[] { disabledTextColor, selectedTextColor, defaultTextColor }));
		label.setTypeface(FontManager.getInstance().getFont(font));
		// android:text and android:textSize are read through AttributeHelper, not through the
		// styleable array. A null text leaves the label empty.
		String text = AttributeHelper.getText(context, attrs);
		if (text != null) {
			label.setText(text);
		}
		// 14 is TextView's usual size when android:textSize is absent.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, AttributeHelper.getTextSize(context, attrs, 14));
		// The label wraps its text, so the CENTER gravity centres the label and the spinner as one
		// group.
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Width and height are both loaderSize, so the spinner stays square. The left margin keeps
		// it apart from the label.
		LayoutParams loaderParams = new LayoutParams(loaderSize, loaderSize);
		loaderParams.leftMargin = loaderMarginLeft;
		loaderParams.rightMargin = loaderMarginRight;
		addView(loader, loaderParams);
	}

	private static RoundedDrawable roundedBackground(int color, int borderWidth, int borderColor, CornerRadius corners) {
		RoundedDrawable drawable = new RoundedDrawable();
		drawable.setColor(color);
		drawable.setStroke(borderWidth, borderColor);
		drawable.setCorners(corners);
		return drawable;
	}

	/**
	 * Shows the spinner after the label; while loading, clicks are ignored.
	 */
	public void setLoading(boolean loading) {
		// Only the flag and the spinner's visibility change. The background still follows presses
		// while the button is loading.
		this.loading = loading;
		loader.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean performClick() {
		// Returning false reports the click as unhandled and skips the OnClickListener that super
		// would call.
		if (loading) {
			return false;
		}
		return super.performClick();
	}
}
