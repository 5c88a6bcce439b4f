/*
 * A horizontally sliding page for a multi-step profile setup: each form is parked off-screen to
 * the left or right and hidden, then slid to x=0 when shown, or slid off by one screen width and
 * hidden when it leaves. Forms are chained in both directions through nextForm and previousForm,
 * and they share one ProfileInformation object set from outside. Navigation requests go through a
 * weakly held FormCallback, so a form never keeps its listener alive. On API 16 and later the
 * platform view animator is used; otherwise ViewAnimator is.
 */
package nz.co.prinotor.activities.profile.forms.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.evdelix.toolkit.device.DeviceDetails;
import com.evdelix.toolkit.view.util.LayoutHelper;

import java.lang.ref.WeakReference;

import nz.co.prinotor.activities.profile.SetupProfileActivity;
import nz.co.prinotor.libs.roampackage.ViewAnimator;

/**
 * Base Form
 * This is the base class that every form will extend
 */
public class ProfileForm extends RelativeLayout
{
	/**
	 * Shared interpolator with tension 0.9, lower than the platform default of 2, so motion
	 * overshoots only slightly before settling.
	 */
	public static final OvershootInterpolator OVERSHOOT = new OvershootInterpolator(0.9f);
	/**
	 * Slide duration in milliseconds, used by all three slide animations.
	 */
	public static final int ANIMATION_DURATION = 300;
	private static final String TAG = "ProfileForm";
	protected SetupProfileActivity.ProfileInformation profileInformation;
	private final ViewAnimator animator;
	private WeakReference<Activity> activityWeakReference;
	private WeakReference<FormCallback> callbackWeakReference;

	public ProfileForm nextForm = null;
	public ProfileForm previousForm = null;

	public ProfileForm(Context context)
	{
		super(context);
		// Fallback animator for devices below API 16, where ViewPropertyAnimator.withEndAction is
		// not available.
		animator = new ViewAnimator(this);
		initialize();
	}

	private void initialize()
	{
		// Defers onFirstLayout until after layout, so subclasses can rely on measured sizes there.
		LayoutHelper.runOnNextLayout(this, new Runnable()
		{
			@Override
			public void run()
			{
				onFirstLayout();
			}
		});
	}

	protected void onFirstLayout()
	{

	}

	public void positionLeft()
	{
		// With a 1080-pixel screen this sets x to -1080, fully past the left edge; the view is
		// also set GONE, so animateFromSide must make it visible again.
		setX(-DeviceDetails.getScreenWidth());
		setVisibility(View.GONE);
	}

	public void positionRight()
	{
		setX(DeviceDetails.getScreenWidth());
		setVisibility(View.GONE);
	}

	public void animateFromSide()
	{
		setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// The start delay is reset to 0 because View.animate() hands back the same animator
			// each time, and a delay from an earlier call would otherwise carry over.
			animate()
					.x(0f)
					.setStartDelay(0)
					.setDuration(ANIMATION_DURATION)
					.start();
		}
		else
		{
			animator.x(0f)
					.setStartDelay(0)
					.setDuration(ANIMATION_DURATION)
					.start();
		}
	}

	public void animateToLeft()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// Visibility goes to GONE only in the end action, so the form stays drawn while it
			// slides out.
			animate()
					.x(-DeviceDetails.getScreenWidth())
					.setDuration(ANIMATION_DURATION)
					.setStartDelay(0)
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							setVisibility(View.GONE);
						}
					})
					.start();
		}
		else
		{
			animator.x(-DeviceDetails.getScreenWidth())
					.setDuration(ANIMATION_DURATION)
					.setStartDelay(0)
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							setVisibility(View.GONE);
						}
					})
					.start();
		}
	}

	public void animateToRight()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			animate()
					.x(DeviceDetails.getScreenWidth())
					.setDuration(ANIMATION_DURATION)
					.setStartDelay(0)
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							setVisibility(View.GONE);
						}
					})
					.start();
		}
		else
		{
			animator.x(DeviceDetails.getScreenWidth())
					.setDuration(ANIMATION_DURATION)
					.setStartDelay(0)
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							setVisibility(View.GONE);
						}
					})
					.start();
		}
	}

	protected void setNextForm(ProfileForm nextForm)
	{
		// Links both directions; nextForm must be non-null, and its previousForm is overwritten.
		this.nextForm = nextForm;
		nextForm.previousForm = this;
	}

	public void setProfileInformation(SetupProfileActivity.ProfileInformation profileInformation)
	{
		this.profileInformation = profileInformation;
	}

	public void clearData()
	{

	}

	public void setCallback(FormCallback callback)
	{
		if (callback == null)
		{
			callbackWeakReference = null;
		}
		else
		{
			callbackWeakReference = new WeakReference<>(callback);
		}
	}

	public FormCallback getCallback()
	{
		// Null both when no callback was set and when the referenced callback has been garbage
		// collected.
		return callbackWeakReference == null ? null : callbackWeakReference.get();
	}

	protected void nextForm()
	{
		// Does nothing when no callback is reachable.
		FormCallback callback = getCallback();
		if (callback != null)
		{
			callback.nextForm(this);
		}
	}

	protected void previousForm()
	{
		FormCallback callback = getCallback();
		if (callback != null)
		{
			callback.previousForm(this);
		}
	}

	/**
	 * Basically, if you press next on the form, they will notify the parent to access the next/previous view
	 */
	public interface FormCallback
	{
		public void nextForm(ProfileForm profileForm);

		public void previousForm(ProfileForm profileForm);
	}

}
