/*
 * Shows the preview container as soon as the slide-up animation starts; the end and repeat
 * callbacks have nothing to do.
 */
package com.dorvivio.diskdiggerpro;

import android.view.View;
import android.view.animation.Animation;

/**
 * The preview container becomes visible as it starts sliding up.
 */
class SlideUpListener implements Animation.AnimationListener {

	final PreviewFragment fragment;

	SlideUpListener(PreviewFragment fragment)
	{
		this.fragment = fragment;
	}

	public void onAnimationStart(Animation animation)
	{
		// Set at the start, not the end, because a container that is still gone would not be drawn
		// while it slides.
		fragment.setContainerVisibility(View.VISIBLE);
	}

	public void onAnimationEnd(Animation animation)
	{
	}

	public void onAnimationRepeat(Animation animation)
	{
	}
}
