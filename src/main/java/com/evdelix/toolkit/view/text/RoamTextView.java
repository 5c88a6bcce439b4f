/*
 * Builds a TextView whose background is a RoundedDrawable with per-corner radii and a border, and
 * whose typeface comes from FontManager, all read from the R.styleable.RoamTextView attributes.
 * Every constructor goes through setup, which keeps the styled attributes open in
 * attributeSetCache while it reads them and while the subclass hook init runs, and then recycles
 * them. After setup the getAttr helpers only return their defaults. Subclasses can also override
 * layoutComplete, which onLayout calls whenever the bounds change.
 */
package com.evdelix.toolkit.view.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evdelix.toolkit.R;
import com.evdelix.toolkit.drawable.RoundedDrawable;
import com.evdelix.toolkit.fonts.FontManager;
import com.evdelix.toolkit.view.util.CornerRadius;

/**
 * RoamTextView<br><br>
 * 
 * <i>Styleable</i><br>
 * Supported by AttributeSets.<br>
 * Please see: R.styleable.RoamTextView<br>
 * 
 */
public class RoamTextView extends TextView {
	@SuppressWarnings("unused")
	private static final String TAG = "RoamTextView";
	private static final int[] ATTRS = R.styleable.RoamTextView;
	/**
	 * Guards setup so its body runs once per instance.
	 */
	private boolean setupCalled;
	
	/**
	 * Owned by this view and installed as its background; setBackgroundColor and setBorder change
	 * it in place.
	 */
	private RoundedDrawable roundedBackground;
	
	private CornerRadius cornerRadius;
	
	/**
	 * Non-null only during setup, and only when an AttributeSet was given; the getAttr helpers
	 * read from it.
	 */
	private TypedArray attributeSetCache = null;

	/**
	 * RoamTextView<br><br>
	 * 
	 * <i>Styleable</i><br>
	 * Supported by AttributeSets.<br>
	 * Please see: R.styleable.RoamTextView<br>
	 * 
	 */
	public RoamTextView(Context context) {
		super(context);
		setup(context, null);
	}
	
	/**
	 * RoamTextView<br><br>
	 * 
	 * <i>Styleable</i><br>
	 * Supported by AttributeSets.<br>
	 * Please see: R.styleable.RoamTextView<br>
	 * 
	 */
	public RoamTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}
	
	/**
	 * RoamTextView<br><br>
	 * 
	 * <i>Styleable</i><br>
	 * Supported by AttributeSets.<br>
	 * Please see: R.styleable.RoamTextView<br>
	 * 
	 */
	public RoamTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}
	
	private void setup(Context context, AttributeSet attrs) {
		if (setupCalled == false) {
			setupCalled = true;
			
			cornerRadius = new CornerRadius();
			
			// setBackgroundColor can create the drawable before this point, so an existing one is
			// kept rather than replaced.
			if (roundedBackground == null) {
				roundedBackground = new RoundedDrawable();
			}
			
			if (attrs != null) {
				this.attributeSetCache = context.obtainStyledAttributes(attrs, ATTRS);
			}
			
			// The shared radius fills every corner and each per-corner attribute overrides it;
			// e.g. cornerRadius 8 with topLeftCornerRadius 0 gives top-left 0 and the other three
			// corners 8.
			float defaultRadius = getAttrDimension(R.styleable.RoamTextView_cornerRadius, 0f);
			cornerRadius.setAll(defaultRadius);
			cornerRadius.topRight = getAttrDimension(R.styleable.RoamTextView_topRightCornerRadius, defaultRadius);
			cornerRadius.topLeft = getAttrDimension(R.styleable.RoamTextView_topLeftCornerRadius, defaultRadius);
			cornerRadius.bottomLeft = getAttrDimension(R.styleable.RoamTextView_bottomLeftCornerRadius, defaultRadius);
			cornerRadius.bottomRight = getAttrDimension(R.styleable.RoamTextView_bottomRightCornerRadius, defaultRadius);
			roundedBackground.setCorners(cornerRadius);
			
			float borderWidth = getAttrDimension(R.styleable.RoamTextView_borderWidth, 0f);
			int borderColor = getAttrColor(R.styleable.RoamTextView_borderColor, 0x0);
			// The width is truncated to whole pixels, so a 2.7px border becomes 2.
			roundedBackground.setStroke((int)borderWidth, borderColor);
			
			setBackgroundDrawable(roundedBackground);
			
			int font = this.getAttrInt(R.styleable.RoamTextView_customFont, -1);
			Typeface typeface = FontManager.getInstance().getFont(font);
			this.setTypeface(typeface);
			
			// Runs while attributeSetCache is still open, so subclass init code can read its own
			// attributes through the getAttr helpers.
			init(context);
			
			if (attributeSetCache != null) {
				attributeSetCache.recycle();
			}
			// A recycled array must not be read again; clearing the field makes the helpers fall
			// back to their defaults from here on.
			attributeSetCache = null;
		}
	}
	
	protected void init(Context context) {
		
	}
	
	@Override
	public void setBackgroundColor(int color) {
		if (roundedBackground == null) {
			roundedBackground = new RoundedDrawable();
		}
		roundedBackground.setColor(color);
		setBackgroundDrawable(roundedBackground);
	}

	/**
	 * Relies on setup having created roundedBackground; invalidate redraws the view with the new
	 * stroke.
	 */
	public void setBorder(int width, int color) {
		roundedBackground.setStroke(width, color);
		invalidate();
	}
	
	public void setTypeface(int font) {
		Typeface typeface = FontManager.getInstance().getFont(font);
		this.setTypeface(typeface);
	}
	
	protected final int getAttrColor(int attr, int defValue) {
		if (this.attributeSetCache != null) {
			return attributeSetCache.getColor(attr, defValue);
		}
		return defValue;
	}
	
	protected final int getAttrInt(int attr, int defValue) {
		if (this.attributeSetCache != null) {
			return attributeSetCache.getColor(attr, defValue);
		}
		return defValue;
	}
	
	protected final Drawable getAttrDrawable(int attr) {
		if (this.attributeSetCache != null) {
			return attributeSetCache.getDrawable(attr);
		}
		return null;
	}
	
	protected final float getAttrDimension(int attr, float defValue) {
		if (this.attributeSetCache != null) {
			return attributeSetCache.getDimension(attr, defValue);
		}
		return defValue;
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)  {
		super.onLayout(changed, left, top, right, bottom);
		
		// Only fires when the view's position or size changed, not on every layout pass.
		if (changed == true) {
			this.layoutComplete(this.getWidth(), this.getHeight());
		}
	}
	
	/**
	 * Override this method to get callbacks when the layout has been fully completed.
	 * <p>
	 * 
	 * @param width Current view width.
	 * @param height Current view height.
	 */
	public void layoutComplete(int width, int height) {
		
	}
	
}
