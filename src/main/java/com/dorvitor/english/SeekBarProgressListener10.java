/*
 * Seeks only for changes the user makes: fromUser must be true and a service must exist, so
 * setProgress calls from the progress updater are ignored. The seek happens only while
 * isPlayingPlaylist() is true, but the time text follows the thumb either way.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarProgressListener10
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio63480 activity;

  SeekBarProgressListener10(Audio63480 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    if ((paramBoolean) && (this.activity.audioService != null))
    {
      if (this.activity.isPlayingPlaylist())
        this.activity.audioService.seekTo(paramInt);
      this.activity.setCurrentTimeText(TimeFormatter.format(paramInt));
    }
  }

  /**
   * Touch start and stop need no handling; seeking is done entirely in onProgressChanged.
   */
  @Override
  public final void onStartTrackingTouch(SeekBar paramSeekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar paramSeekBar)
  {
  }
}
