/*
 * Collects a target x, a delay, a duration and an end action through chained setters. start() then
 * builds a new ObjectAnimator on the view's "x" property. Everything but the end action persists
 * across starts. The target defaults to the view's x at construction and the duration to 0, so
 * start() with no setters jumps to that x.
 */
package nz.co.prinotor.libs.roampackage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Moves a view's x like ViewPropertyAnimator, with an end action on platforms that lack
 * withEndAction. Settings apply to the next start(); the end action is used once.
 */
public class ViewAnimator
{
	private final View view;
	private float x;
	private long startDelay;
	private long duration;
	private Runnable endAction;

	public ViewAnimator(View view)
	{
		this.view = view;
		this.x = view.getX();
	}

	public ViewAnimator x(float value)
	{
		x = value;
		return this;
	}

	public ViewAnimator setStartDelay(long delay)
	{
		startDelay = delay;
		return this;
	}

	public ViewAnimator setDuration(long duration)
	{
		this.duration = duration;
		return this;
	}

	public ViewAnimator withEndAction(Runnable runnable)
	{
		endAction = runnable;
		return this;
	}

	public void start()
	{
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "x", x);
		animator.setStartDelay(startDelay);
		animator.setDuration(duration);
		// The action is taken and cleared before start, so a later start on the same object does
		// not run it again.
		final Runnable action = endAction;
		endAction = null;
		if (action != null)
		{
			animator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// onAnimationEnd also fires after a cancel, so the action runs when the
					// animation is cancelled too.
					action.run();
				}
			});
		}
		animator.start();
	}
}
