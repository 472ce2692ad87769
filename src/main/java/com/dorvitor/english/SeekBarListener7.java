package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Seek bar event handling class that seeks the playback and updates the time
 * text whenever the user is dragging the SeekBar around.
 */
final class SeekBarListener7 implements SeekBar.OnSeekBarChangeListener {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/**
	 * Creates a new instance of the SeekBarListener7 class.
	 *
	 * @param owner the parent activity
	 */
	SeekBarListener7( final Audio63649 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public final void onProgressChanged( final SeekBar bar, final int progress, final boolean fromUser ) {
		// The progress runnable's setProgress calls arrive with fromUser false; skipping them
		// avoids seeking to where playback already is.
		if ( fromUser ) {
			if ( audio.audioService != null ) {
				final boolean isPlaying =
						audio.isPlayingPlaylist();
				// Seeks only while this playlist is the one playing; otherwise only the time text
				// follows the thumb.
				if ( isPlaying ) {
					audio.audioService.seekTo( progress );
				}
				audio.setCurrentTime( TimeFormatter.format( progress ) );
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public final void onStartTrackingTouch( final SeekBar bar ) {
		// No start or stop handling is needed: seeking happens on every change while dragging.
		return;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public final void onStopTrackingTouch( final SeekBar bar ) {
		return;
	}

}
