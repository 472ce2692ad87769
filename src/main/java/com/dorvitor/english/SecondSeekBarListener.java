/*
 * Passes user drags of the seek bar to the bound service, seeking only while a playlist is
 * playing, and updates the time label.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SecondSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio63467 audio; SecondSeekBarListener(final Audio63467 audio) { this.audio=audio; }
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The label updates even when no seek is made; changes with fromUser false, such as those
		// from setProgress, are ignored.
		if(fromUser) if(audio.audioService != null) { if(audio.isPlayingPlaylist()) audio.audioService.seekTo(progress); audio.setCurrentTime(TimeFormatter.format(progress)); }
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {}
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
