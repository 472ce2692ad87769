/*
 * Only user drags act, and only while an audio service is bound. The player seeks only when the
 * activity's playlist is playing, but the time label follows the thumb in every case.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressSeekListener3
	implements SeekBar.OnSeekBarChangeListener
{
	final Audio63489 activity;

	ProgressSeekListener3(Audio63489 paramAudio)
	{
		activity = paramAudio;
	}

	@Override
	public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
	{
		if ((paramBoolean) && (activity.audioService != null))
		{
			if (activity.isPlaylistPlaying())
				activity.audioService.seekTo(paramInt);
			// The progress value is used as the position for formatTime, so the label matches
			// where the thumb sits.
			activity.setCurrentTimeText(Audio63489.formatTime(paramInt));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar paramSeekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar paramSeekBar)
	{
	}
}
