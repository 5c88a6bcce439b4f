/*
 * Changes only the paint the circle is drawn with, so loaded images and the grey failure
 * placeholder both come out grey-scale and faded. It uses the constructor without a placeholder,
 * so a failed load shows the plain grey circle.
 */
package nz.co.prinotor.customViews;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.ProgressBar;

/**
 * Circle image of a blocked member: grey-scale and half transparent, so it reads as disabled.
 */
public class UniversalImageLoadingListenerCircleBlocked extends UniversalImageLoadingListenerCircle {

	public UniversalImageLoadingListenerCircleBlocked(ProgressBar spinner) {
		super(spinner);
	}

	@Override
	protected Paint circlePaint() {
		Paint paint = super.circlePaint();
		ColorMatrix greyScale = new ColorMatrix();
		greyScale.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(greyScale));
		// Alpha 128 of 255 draws the circle at about half opacity, on top of saturation 0, which
		// removes all colour.
		paint.setAlpha(128);
		return paint;
	}
}
