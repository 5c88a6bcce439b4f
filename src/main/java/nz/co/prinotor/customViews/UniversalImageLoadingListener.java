/*
 * Bridges Universal Image Loader's callbacks to one row. The spinner is shown on start and hidden
 * on every end state: failed, complete or cancelled. showImage and showPlaceholder are the hooks
 * subclasses override to change how a result appears. Both the spinner and the view may be null,
 * and every path checks for that.
 */
package nz.co.prinotor.customViews;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Shows the row's spinner while an image loads and hides it when loading ends. A loaded image is
 * shown as it is; when loading fails the view keeps its own drawable, or gets a plain grey
 * placeholder when it has none. The view may be null (ImageManager.loadImage).
 */
public class UniversalImageLoadingListener implements ImageLoadingListener {

	/**
	 * Fully opaque (alpha FF) grey, shared with subclasses for their placeholders.
	 */
	protected static final int PLACEHOLDER_COLOR = 0xFFCCCCCC;

	private final ProgressBar spinner;

	public UniversalImageLoadingListener(ProgressBar spinner) {
		this.spinner = spinner;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		if (spinner != null) {
			spinner.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		hideSpinner();
		if (view instanceof ImageView) {
			showPlaceholder((ImageView) view);
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		hideSpinner();
		// A null bitmap or a view that is not an ImageView leaves the view unchanged.
		if (view instanceof ImageView && loadedImage != null) {
			showImage((ImageView) view, loadedImage);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		// A cancelled load only hides the spinner and leaves the view's drawable as it is.
		hideSpinner();
	}

	protected void showImage(ImageView view, Bitmap image) {
		view.setImageBitmap(image);
	}

	protected void showPlaceholder(ImageView view) {
		// An existing drawable, such as an earlier image, is kept, so a failed reload does not
		// blank the view.
		if (view.getDrawable() == null) {
			view.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
		}
	}

	private void hideSpinner() {
		if (spinner != null) {
			spinner.setVisibility(View.GONE);
		}
	}
}
