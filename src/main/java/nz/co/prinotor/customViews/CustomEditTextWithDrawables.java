/*
 * Reports taps on compound drawables, but only while a listener is set. ACTION_DOWN records which
 * drawable is under the finger. Every later event of that gesture is consumed, and ACTION_UP calls
 * the listener only if the finger is still over the same drawable. Gestures that start elsewhere
 * reach EditText unchanged.
 */
package nz.co.prinotor.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import nz.co.prinotor.customViews.DrawableClickListener.DrawablePosition;

/**
 * EditText that reports taps on its compound drawables (left, top, right, bottom) to a
 * DrawableClickListener. A touch that starts on a drawable is consumed; any other touch edits as usual.
 */
public class CustomEditTextWithDrawables extends EditText {

	private DrawableClickListener drawableClickListener;
	/**
	 * Drawable hit by the current gesture's ACTION_DOWN; null while no drawable gesture is in
	 * progress.
	 */
	private DrawablePosition pressedDrawable;

	public CustomEditTextWithDrawables(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		drawableClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawableClickListener != null) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// Set again on every down, so a value left from an earlier gesture never carries
				// over.
				pressedDrawable = drawableAt(event.getX(), event.getY());
			}
			if (pressedDrawable != null) {
				// A gesture that starts on a drawable belongs to it; it clicks if it ends there too
				DrawablePosition target = pressedDrawable;
				if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					// Cleared before the listener runs, so a listener that throws or changes the
					// view leaves no gesture half open.
					pressedDrawable = null;
					if (event.getActionMasked() == MotionEvent.ACTION_UP && target == drawableAt(event.getX(), event.getY())) {
						drawableClickListener.onClick(target);
					}
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The compound drawable under x/y (view coordinates), or null.
	 */
	private DrawablePosition drawableAt(float x, float y) {
		Drawable[] drawables = getCompoundDrawables();
		int width = getWidth();
		int height = getHeight();
		// getCompoundDrawables gives left, top, right, bottom in that order; a null slot means no
		// drawable on that side.
		Drawable left = drawables[0], top = drawables[1], right = drawables[2], bottom = drawables[3];
		// The hit zone runs from the edge through padding plus drawable width, e.g. padding 16 and
		// a 48-wide drawable make x up to 64 count as LEFT. Sides are tested before top and
		// bottom, so a corner goes to a side drawable.
		if (left != null && x <= getPaddingLeft() + left.getBounds().width()) {
			return DrawablePosition.LEFT;
		}
		if (right != null && x >= width - getPaddingRight() - right.getBounds().width()) {
			return DrawablePosition.RIGHT;
		}
		if (top != null && y <= getPaddingTop() + top.getBounds().height()) {
			return DrawablePosition.TOP;
		}
		if (bottom != null && y >= height - getPaddingBottom() - bottom.getBounds().height()) {
			return DrawablePosition.BOTTOM;
		}
		return null;
	}
}
