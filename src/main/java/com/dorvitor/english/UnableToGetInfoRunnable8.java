/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable8 implements Runnable {
    final Audio63460 audio;
    
    UnableToGetInfoRunnable8(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
