/*
 * Overrides both display hooks, so loaded images and placeholders are turned into a new square
 * bitmap that holds a circle. toCircle centre-crops the source to its shorter side. toBitmap
 * rasterises a placeholder drawable at its intrinsic size, else the view's size, else
 * DEFAULT_SIZE. circlePaint is the hook subclasses override to tint or fade the circle.
 */
package nz.co.prinotor.customViews;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Like UniversalImageLoadingListener, but the image is shown cropped to a circle (avatars). When
 * loading fails the placeholder given here, or a plain grey one, is shown as a circle.
 */
public class UniversalImageLoadingListenerCircle extends UniversalImageLoadingListener {

	// Size used for drawables that have no size of their own, in a view not yet laid out
	private static final int DEFAULT_SIZE = 100;

	/**
	 * May be null, in which case the grey ColorDrawable is used.
	 */
	private final Drawable placeholder;

	public UniversalImageLoadingListenerCircle(ProgressBar spinner) {
		this(spinner, null);
	}

	public UniversalImageLoadingListenerCircle(ProgressBar spinner, Drawable placeholder) {
		super(spinner);
		this.placeholder = placeholder;
	}

	@Override
	protected void showImage(ImageView view, Bitmap image) {
		// The view gets a new cropped bitmap, not the bitmap the loader delivered.
		view.setImageBitmap(toCircle(image));
	}

	@Override
	protected void showPlaceholder(ImageView view) {
		// Unlike the base class, the placeholder always replaces whatever drawable the view
		// already shows.
		Drawable drawable = placeholder != null ? placeholder : new ColorDrawable(PLACEHOLDER_COLOR);
		view.setImageBitmap(toCircle(toBitmap(drawable, view)));
	}

	/**
	 * The paint the circle is drawn with; its shader is set by toCircle.
	 */
	protected Paint circlePaint() {
		return new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	private Bitmap toCircle(Bitmap source) {
		// Example: a 300x200 source gives size 200; the translation is (-50, 0), so the middle 200
		// columns fill the square. The circle of radius 100 then leaves the square's corners
		// transparent.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// Centre-crop the source into the square
		Matrix matrix = new Matrix();
		matrix.setTranslate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		Paint paint = circlePaint();
		paint.setShader(shader);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	private static Bitmap toBitmap(Drawable drawable, ImageView view) {
		// A BitmapDrawable with no bitmap falls through to the drawing path below.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no intrinsic size, such as a ColorDrawable, takes the view's size;
		// before layout that is 0, which leads to DEFAULT_SIZE.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : view.getWidth();
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : view.getHeight();
		// If either side is not positive, both become 100, so an intrinsic 50 wide by 0 high
		// becomes 100x100 and the aspect ratio is lost.
		if (width <= 0 || height <= 0) {
			width = DEFAULT_SIZE;
			height = DEFAULT_SIZE;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Drawn on a copy so the bounds of a drawable that is on screen are left alone
		Drawable copy = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable().mutate() : drawable;
		copy.setBounds(0, 0, width, height);
		copy.draw(canvas);
		return bitmap;
	}
}
