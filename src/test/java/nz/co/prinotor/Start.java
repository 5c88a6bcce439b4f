/*
 * Launches the app through AppRun against the stub server and prints the server URL and the texts
 * found under the main window's decor view. It then draws that view into an ARGB bitmap and writes
 * it out as a PNG.
 */
package nz.co.prinotor;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import nz.co.prinotor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way it runs here: the stub server, LaunchActivity under Robolectric, until
 * MainActivity shows; prints the texts on the screen and writes target/screenshot.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		System.out.println("Stub server: " + AppRun.startServer());
		MainActivity main = AppRun.launch();
		View screen = main.getWindow().getDecorView();
		System.out.println("On the screen: " + AppRun.texts(screen));

		// The bitmap takes the decor view's laid-out size; createBitmap throws if either dimension
		// is zero, so the window must already have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
