/*
 * A Robolectric shadow that takes over DrawableInflater's constructor. Every inflater is built
 * with the class loader that loaded DrawableInflater itself, and the loader passed by the caller
 * is dropped.
 */
package nz.co.prinotor;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * appcompat's TintResources is made with the Resources constructor that takes the system class
 * loader, which here holds the uninstrumented android-all jar; drawables named by class (the
 * framework's progress spinners) then fail to inflate. Drawables are inflated with the sandbox's
 * loader instead, as on a device where the system loader is the framework's.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {

	/**
	 * Robolectric injects the instance being constructed here.
	 */
	@RealObject
	private DrawableInflater real;

	@Implementation
	protected void __constructor__(Resources res, ClassLoader classLoader) {
		// Runs the real constructor on that instance with the same Resources but the swapped
		// loader. isInAndroidSdk is false because DrawableInflater is not part of the public SDK.
		Shadow.invokeConstructor(DrawableInflater.class, real, ClassParameter.from(Resources.class, res),
				ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
	}
}
