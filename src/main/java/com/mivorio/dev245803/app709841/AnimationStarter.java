/*
 * Runnable that starts an animation on a view when run, keeping only a weak reference so a queued
 * run does not hold the view alive.
 */
package com.mivorio.dev245803.app709841;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
	implements Runnable
{
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation animation)
	{
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run()
	{
		// A collected view reads as null here.
		final View view = viewRef.get();
		final Animation animation = this.animation;
		if (view != null && animation != null && view.getVisibility() != View.GONE)
			view.startAnimation(animation);
	}
}
