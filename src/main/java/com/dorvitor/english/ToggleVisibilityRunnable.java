package com.dorvitor.english;

import android.view.View;

/**
 * Each run shows or hides currentTimeView according to blinkVisible, then inverts the flag. A null
 * view leaves the flag unchanged.
 */
final class ToggleVisibilityRunnable
	implements Runnable
{
	final Audio63490 activity;

	ToggleVisibilityRunnable(Audio63490 paramAudio)
	{
		activity = paramAudio;
	}

	@Override
	public final void run()
	{
		if (activity.currentTimeView != null)
		{
			if (activity.blinkVisible)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			if (!activity.blinkVisible)
				activity.blinkVisible = true;
			else
				activity.blinkVisible = false;
		}
	}
}
