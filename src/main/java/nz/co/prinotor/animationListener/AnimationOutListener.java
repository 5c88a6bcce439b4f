/*
 * Animation listener that hides its view once the animation ends.
 */
package nz.co.prinotor.animationListener;

import android.view.View;
import android.view.animation.Animation;

public class AnimationOutListener implements Animation.AnimationListener
{
	private View v;

	public AnimationOutListener(View v)
	{
		this.v = v;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Posting defers the GONE change to a later pass of the view's message queue instead of
		// running it inside the end callback.
		v.post(new Runnable()
		{
			public void run()
			{
				v.setVisibility(View.GONE);
			}
		});
	}
}
