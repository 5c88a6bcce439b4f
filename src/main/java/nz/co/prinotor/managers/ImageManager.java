/*
 * Front for the shared image loader, gated by LOAD_IMAGES. While the flag is false, calls that
 * take a listener report failure at once with an UNKNOWN reason, and the overload without one does
 * nothing. When it is true, each call goes to ImageLoader unchanged.
 */
package nz.co.prinotor.managers;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageManager {
    private static final ImageManager instance = new ImageManager();
    /**
     * Not final, but never assigned in this class, so every call takes the disabled branch and no
     * image is fetched.
     */
    private static boolean LOAD_IMAGES = false;
    private static String TAG = "ImageManager";

    public static synchronized ImageManager getInstance() {
        return instance;
    }

    private ImageManager() {
    }

    public void displayImage(String uri, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        if (!LOAD_IMAGES) {
            // The listener must not be null. It is called on the caller's thread, before
            // displayImage returns.
            imageLoadingListener.onLoadingFailed(uri, imageView, new FailReason(FailReason.FailType.UNKNOWN, new Throwable("Images disabled for staging")));
        } else {
            ImageLoader.getInstance().displayImage(uri, imageView, imageLoadingListener);
        }
    }

    public void displayImage(String uri, ImageView imageView) {
        if (LOAD_IMAGES)
            ImageLoader.getInstance().displayImage(uri, imageView);
    }

    public void loadImage(String uri, ImageLoadingListener imageLoadingListener) {
        if (!LOAD_IMAGES) {
            // The view argument is null because loadImage has no ImageView.
            imageLoadingListener.onLoadingFailed(uri, null, new FailReason(FailReason.FailType.UNKNOWN, new Throwable("Images disabled for staging")));
        } else {
            ImageLoader.getInstance().loadImage(uri, imageLoadingListener);
        }
    }
}
