/*
 * Turns user drags of the seek bar into seeks and time-text updates; changes made in code, where
 * changeFromUser is false, are ignored.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekBarListener21 implements SeekBar.OnSeekBarChangeListener
{
	final Audio63465 audio;
	
	SeekBarListener21(final Audio63465 a) {
		audio = a;
	}		
	
	@Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean changeFromUser) 
    {
            if (changeFromUser && audio.audioService != null) {
            	
            	// The time text follows the drag even when no playlist is playing, though no seek
            	// is sent then.
            	if (audio.isPlayingPlaylist()) {
            		audio.audioService.seekTo(progress);
            	}
            	audio.setCurrentTimeText(TimeFormatter.format(progress));
            }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) { }		
}
