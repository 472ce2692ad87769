/*
 * Forwards user drags of the seek bar to the bound audio service, seeking only while a playlist is
 * active, and updates the time label.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class AudioSeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
	private final Audio63466 audio; AudioSeekBarListener2(final Audio63466 audio) { this.audio=audio; }
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is used directly as the seek position, and the label is updated even when no
		// seek happens; changes with fromUser false are ignored, so calls to setProgress never
		// seek.
		if(fromUser && audio.audioService != null) { if(audio.isPlaylistActive()) audio.audioService.seekTo(progress); audio.setCurrentTimeText(TimeFormatter.format(progress)); } }
	public final void onStartTrackingTouch(SeekBar seekBar) {}
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
