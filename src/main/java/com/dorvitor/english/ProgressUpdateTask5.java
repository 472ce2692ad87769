package com.dorvitor.english;

/**
 * Runnable that updates the playback progress bar.
 */
final class ProgressUpdateTask5 implements Runnable 
{
	/** Parent Audio instance. */
    private final Audio63651 audio;
    
    /**
     * Creates a new ProgressUpdateTask instance.
     * @param audio Parent Audio instance 
     */
    ProgressUpdateTask5(final Audio63651 audio)
    {
    	this.audio = audio;
    }
	
    /**
     * Sets the progress bar position.
     */
    @Override
    public void run() 
    {
        if (audio.audioService != null) 
        {
            if (audio.seekBar != null)
            {
            	// -1 means no position is known.
            	final int position = audio.audioService.getPosition();
            	
            	if (position != -1)
            	{
            		audio.seekBar.setProgress(position);
            		audio.setCurrentTime(TimeFormatter.format(position));
            	}
            	else
            	{
            		// -1 is passed on as is, and the label reads 0:00.
            		audio.seekBar.setProgress(position);
            		audio.setCurrentTime("0:00");
            	}
            	
                // The task reschedules itself every 1000 ms only while playing. Once playback
                // stops, updates stop until the task is posted again.
                if (audio.audioService.isPlaying())
                audio.seekBar.postDelayed(audio.progressRunnable, 1000);
            }
            else
            Audio63651.syncState();
        }
    }
}
