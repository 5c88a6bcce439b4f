/*
 * Makes the given view visible as soon as the listener is built, so the incoming animation can be
 * seen; all three callbacks do nothing.
 */
package nz.co.prinotor.animationListener;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the view for the animation that brings it in; the view must not be null.
 */
public class AnimationInListener implements Animation.AnimationListener
{
	private View v;

	/**
	 * A GONE view is never drawn, so its animation would never start. The view is therefore shown
	 * here, as the listener is made right before startAnimation.
	 */
	public AnimationInListener(View v)
	{
		this.v = v;
		v.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	/**
	 * Nothing is undone here, so the view stays visible after the animation ends.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{

	}
}
