/*
 * Hides the preview container only when the slide-down animation ends, so the container stays
 * visible while it moves; start and repeat need nothing.
 */
package com.dorvivio.diskdiggerpro;

import android.view.View;
import android.view.animation.Animation;

/**
 * The preview container is gone once it has slid down.
 */
class SlideDownListener implements Animation.AnimationListener {

	final PreviewFragment fragment;

	SlideDownListener(PreviewFragment fragment)
	{
		this.fragment = fragment;
	}

	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
		// GONE rather than INVISIBLE, so the container also stops taking layout space.
		fragment.setContainerVisibility(View.GONE);
	}

	public void onAnimationRepeat(Animation animation)
	{
	}
}
