/*
 * Shrinks the text to fit the view. The size the view starts with is the upper bound and a bound
 * in sp is the lower one. Text, size and minimum changes only set a pending flag. onLayout then
 * measures the content area, and fittingTextSize tries sizes from the top down, applying the first
 * one whose StaticLayout fits.
 */
package nz.co.prinotor.customViews;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the size it was given down to the minimum text size, until
 * the text fits the view's height and maximum line count. The text itself (spans included) is left
 * untouched.
 */
public class AutoResizeTextView2 extends TextView {

	private static final float DEFAULT_MIN_TEXT_SIZE_SP = 10;

	private float maxTextSize;
	private float minTextSize;
	private boolean needsResize;

	public AutoResizeTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once, in pixels; later setTextSize calls, including the one made by onLayout, never
		// raise or lower this ceiling.
		maxTextSize = getTextSize();
		// Converted to pixels with the display metrics so it compares directly with the pixel
		// sizes tried in fittingTextSize.
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		needsResize = true;
	}

	/**
	 * @param minTextSize the smallest text size, in sp like TextView.setTextSize(float)
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize, getResources().getDisplayMetrics());
		needsResize = true;
		// Asks for a layout pass so onLayout runs and acts on the flag.
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		needsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (needsResize) {
			// Cleared first, so a later layout pass does not search again unless text, size or
			// minimum changed since.
			needsResize = false;
			int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
			// Before measurement, or when padding takes all the space, the search is skipped; the
			// flag is already cleared, so it waits for the next change.
			if (width > 0 && height > 0) {
				float size = fittingTextSize(width, height);
				if (size != getTextSize()) {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			}
		}
	}

	/**
	 * The largest size between min and max whose layout fits width x height, one pixel at a time.
	 */
	private float fittingTextSize(int width, int height) {
		CharSequence text = getText();
		// A copy, so trying sizes never changes the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		// -1 when the height is limited in pixels rather than lines
		int maxLines = getMaxLines();
		float size = maxTextSize;
		while (size > minTextSize) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
					getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
			if (layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines)) {
				return size;
			}
			// Example: with max 40 px and min 20 px it tries 40, 39 … 21, then returns 20 without
			// testing it, even if 20 does not fit.
			size -= 1;
		}
		return minTextSize;
	}
}
