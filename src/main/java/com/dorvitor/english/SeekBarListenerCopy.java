package com.dorvitor.english;

import android.widget.SeekBar;

/**
 * Listener for changes made to a seekbar state.
 */
final class SeekBarListenerCopy implements SeekBar.OnSeekBarChangeListener
{
	/** Parent audio instance. */
	private final Audio63651 audio;
	
	/**
	 * Creates a new SeekBarListener instance.
	 * @param audio Parent audio instance.
	 */
	SeekBarListenerCopy(final Audio63651 audio)
	{
		this.audio = audio;
	}
	
    /**
     * @see SeekBar.OnSeekBarChangeListener#onProgressChanged(SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        // Only user drags act. Programmatic setProgress calls report fromUser false, so position
        // updates never trigger seeks.
        if (fromUser && (audio.audioService != null))
        {
        	// This unbraced if guards only seekTo. The time label still follows the thumb when no
        	// playlist is playing.
        	if (audio.isPlayingPlaylist())
        	audio.audioService.seekTo(progress);
        	audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    /**
     * @see SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(SeekBar)
     */
    @Override
    public void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    /**
     * @see SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(SeekBar)
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar)
    {
    }
}
