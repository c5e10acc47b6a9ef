package com.dorvivio.diskdiggerpro;

import android.view.View;

/**
 * Once the screen is laid out, the preview container takes two thirds of its height.
 */
class InitialLayoutRunnable implements Runnable {
	
	final DigDeeperActivity activity;
	
	InitialLayoutRunnable(DigDeeperActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Example: a 1800 px root gives a 1200 px container; integer division rounds down, so 1000
		// gives 666.
		View root = activity.findViewById(android.R.id.content);
		// Not laid out yet (height 0): the container keeps the height of its layout.
		if (root != null && root.getHeight() > 0 && activity.previewFragment != null)
			activity.previewFragment.setContainerHeight(root.getHeight() * 2 / 3);
	}

}
