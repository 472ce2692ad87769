/*
 * Seeks the audio service when the user drags the seek bar and updates the time text to match;
 * changes made in code are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarChangeListener
   implements SeekBar.OnSeekBarChangeListener
{
final Audio63622 activity;

SeekBarChangeListener( final Audio63622 activity )
{
   this.activity  = activity;
}

public final void onProgressChanged(
   final SeekBar   seekBar,
   final int       progress,
   final boolean   fromUser
)
{
   // The time text follows the drag even when another playlist is playing; only the actual seek
   // needs isPlayingThisPlaylist().
   if ((fromUser == true) && (activity.audioService != null))
   {
      // Change the seek position.
      if (activity.isPlayingThisPlaylist() == true)
         activity.audioService.seekTo(progress);

      // Update the current time display.
      final String timeDisplay = TimeFormatter.format(progress);
      activity.setCurrentTimeText(timeDisplay);
   }
}

public final void onStartTrackingTouch( final SeekBar seekBar )
{
}

public final void onStopTrackingTouch( final SeekBar seekBar )
{
}
}
