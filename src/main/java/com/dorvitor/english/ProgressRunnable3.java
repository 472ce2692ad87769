/*
 * Copies the playback service's position into the seek bar and the current-time text. It then
 * posts audio.progressUpdater one second later, but only while the service reports playing, so the
 * updates stop on pause.
 */
package com.dorvitor.english;

final class ProgressRunnable3 implements Runnable
{
   	final Audio63465 audio;

	ProgressRunnable3(final Audio63465 a) {
		audio = a;
	}		
		
		   @Override
		   public final void run() 
		   {
			   if (audio.audioService != null) {
				   			   
				   if (audio.seekBar != null) {

					   final int curPosition = audio.audioService.getPosition();
					   // A position of -1 is still written to the seek bar, but the time text
					   // shows 0:00 instead of a formatted value.
					   if (curPosition != -1) {
						   
						   audio.seekBar.setProgress(curPosition);												
						   audio.setCurrentTimeText(TimeFormatter.format(curPosition));
					   } else {
						   
						   audio.seekBar.setProgress(curPosition);					   
						   audio.setCurrentTimeText("0:00");
					   }	
					   
					   // keep updating once a second while playing
					   if (audio.audioService.isPlaying()) {						   					   
						   audio.seekBar.postDelayed(audio.progressUpdater, 1000L);						   
					   }
				   } else {
				   	// Without a seek bar there is nothing to update.
				   }
			   }
		   }		
	}
