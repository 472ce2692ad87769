/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with audio as
 * its context.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableTrackInfoRunnable2 implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Toast toast = Toast.makeText(audio, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	UnableTrackInfoRunnable2(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
