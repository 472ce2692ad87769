/*
 * Handles seek bar drags on Audio63679. A user's move seeks the playback service only when it is
 * playing the activity's current playlist, and the time label follows the thumb in either case.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekProgressListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio63679 playerActivity;

	SeekProgressListener(Audio63679 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		// Progress set by code, such as the timed updater, has fromUser false and is ignored, so
		// it never causes a seek.
		if (fromUser && this.playerActivity.playerService != null)
			{
			if (this.playerActivity.isPlayingCurrentPlaylist())
				{
				this.playerActivity.playerService.seekTo(progress);
				}

			this.playerActivity.setCurrentTime(TimeFormatter.format(progress));
			}
		}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
		{
		// Do nothing
		}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
		{
		// Do nothing
		}
	}
