package com.dorvitor.english;

import android.view.View;

/**
 * Each run shows or hides timeCurrent according to blinkHidden, then inverts the flag. A null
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
		if (activity.timeCurrent != null)
		{
			if (activity.blinkHidden)
				activity.timeCurrent.setVisibility(View.VISIBLE);
			else
				activity.timeCurrent.setVisibility(View.INVISIBLE);
			if (!activity.blinkHidden)
				activity.blinkHidden = true;
			else
				activity.blinkHidden = false;
		}
	}
}
