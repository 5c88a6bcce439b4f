/*
 * Draws the view's drawable as one circle whose diameter is the shorter side of the padded content
 * area. Each onDraw turns the drawable into a bitmap through toBitmap, then scales the bitmap so
 * its shorter side equals the diameter and centres it with the reused matrix. The bitmap is
 * applied through a clamped BitmapShader, and one circle is painted with it. onDraw never calls
 * super, so the ImageView's own drawing is replaced, not added to.
 */
package nz.co.prinotor.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image centre-cropped into a circle.
 */
public class MLRoundedImageView extends ImageView {

	/**
	 * Paint and matrix are reused across draws; only the shader is replaced on each draw, so no
	 * state carries over between images.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public MLRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// A missing drawable or a view with no content area left after padding draws nothing at
		// all.
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		Bitmap bitmap = toBitmap(drawable, width, height);
		if (bitmap == null) {
			return;
		}
		float diameter = Math.min(width, height);
		// Example: a 200x100 content area gives a diameter of 100; a 400x300 bitmap then scales by
		// 100/300, about 0.333, to 133x100, so it overflows only sideways, where the circle does
		// not reach.
		float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		shaderMatrix.setScale(scale, scale);
		// Puts the scaled bitmap's centre on (cx, cy); with the 133x100 example its left edge sits
		// about 67 pixels left of cx.
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, diameter / 2f, paint);
	}

	/**
	 * A BitmapDrawable gives its own bitmap at its loaded size, which onDraw then scales. Any
	 * other drawable is rendered into a new bitmap of the content size on every draw.
	 */
	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Other drawables (colours, shapes) are drawn at the view's size
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
