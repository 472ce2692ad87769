/*
 * Reacts only to user drags. The time text follows the thumb whenever audioService is set, but the
 * player seeks only while the activity's playlist is playing. Programmatic updates and touch start
 * or stop do nothing.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener9 implements SeekBar.OnSeekBarChangeListener
{
	final Audio63653 activity;

	SeekBarListener9(Audio63653 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if(fromUser == true)
		{
			if(activity.audioService != null)
			{
				if(activity.isPlaylistPlaying())
				{
					activity.audioService.seekTo(progress);
				}
				activity.setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}
}
