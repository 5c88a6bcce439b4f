package nz.co.prinotor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evdelix.toolkit.callback.BitmapCallback;
import com.evdelix.toolkit.logging.RLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/*
 * Utility class for saving/retrieving bitmaps from file
 * ----------------------------------------------------------------------------------
 */
public final class BitmapFileUtils {

	private BitmapFileUtils() {
	}

	/**
	 * True only when the cache directory could be made and the file exists.
	 */
	public static boolean getBitmapExists(String imageName, Context context) {
		File file = getOutputPNGFile(imageName, context);
		return (file != null && file.exists());
	}

	public static void deleteBitmapFromFile(String imageName, Context context) {
		File pictureFile = getOutputPNGFile(imageName, context);
		if (pictureFile == null) {
			RLog.d("Error getting media file, check storage permissions: ");
			return;
		}

		// A failed delete, including a file that was never stored, is only logged.
		if (!pictureFile.delete()) {
			RLog.d("Error deleting media file");
			return;
		}
	}

	public static void getBitmapFromFileAsync(final String imageName, final BitmapCallback callback, final Context context) {
		// The callback runs on this new background thread, not the UI thread, and may receive
		// null.
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = getBitmapFromFile(imageName, context);
				callback.onResult(bitmap);
			}
		}).start();
	}

	public static Bitmap getBitmapFromFile(String imageName, Context context) {
		File pictureFile = getOutputPNGFile(imageName, context);
		if (pictureFile == null) {
			RLog.d("Error getting media file, check storage permissions: ");
			return null;
		}

		try {
			FileInputStream fis = new FileInputStream(pictureFile);
			// decodeStream returns null when the file is not a decodable image.
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			RLog.e("File not found: " + e.getMessage());
		} catch (IOException e) {
			RLog.e("Error accessing file: " + e.getMessage());
		}

		return null;
	}

	public static void storeBitmap(Bitmap image, String imageName, Context context) {
		if (image == null) {
			return;
		}

		File pictureFile = getOutputPNGFile(imageName, context);

		if (pictureFile == null) {
			RLog.e("Error creating media file, check storage permissions: ");
			return;
		}

		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			// PNG is lossless, so the quality argument of 100 has no effect.
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			RLog.e("File not found: " + e.getMessage());
		} catch (IOException e) {
			RLog.e("Error accessing file: " + e.getMessage());
		}
	}

	/**
	 * Url-encodes the given name and returns a PNG file in our cache directory
	 * with that name. This is useful for things like the urls of pictures. The
	 * returned file may not exist.
	 */
	@SuppressWarnings("deprecation")
	private static File getOutputPNGFile(String nameOfImage, Context context) {
		// Replace all none internet friendly characters with their ASCII values
		String mImageName = URLEncoder.encode(nameOfImage);

		File pictureFile = null;
		// Files live under the cache directory, which the system may clear.
		File mediaStorageDir = new File(context.getCacheDir() + "/Files");

		// Create the storage directory if it does not exist
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
			// Create a media file name
			mImageName += ".png";
			pictureFile = new File(mediaStorageDir.getPath() + "/" + mImageName);
		}

		return pictureFile;
	}
}
