package com.dorvitor.english;

/**
 * Simple Runnable implementation updating the SeekBar's progress and the
 * time text, rescheduling itself once per second while playing.
 */
final class Audio63649ProgressRunnable implements Runnable {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/**
	 * Creates a new instance of the Audio63649ProgressRunnable class.
	 *
	 * @param owner the parent activity
	 */
	Audio63649ProgressRunnable( final Audio63649 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		if ( audio.audioService != null ) {
			if ( audio.seekBar != null ) {
				final int position =
						audio.audioService.getPosition();
				// -1 means the service has no position; the bar is still set and the text reads
				// "0:00".
				if ( position != -1 ) {
					audio.seekBar.setProgress( position );
					audio.setCurrentTime( TimeFormatter.format( position ) );
				} else {
					audio.seekBar.setProgress( position );
					audio.setCurrentTime( "0:00" );
				}
				// Reschedules itself only while playing, so the one-second chain stops on pause
				// and must be started again elsewhere.
				if ( audio.audioService.isPlaying() ) {
					audio.seekBar.postDelayed( audio.progressRunnable, 1000L );
				}
			} else {
				// Without a seek bar the current track is re-checked instead, and nothing is
				// rescheduled.
				audio.verifyCurrentTrack();
			}
		}
	}

}
