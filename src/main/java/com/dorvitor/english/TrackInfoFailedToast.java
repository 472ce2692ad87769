/*
 * Removes dialog 3, then shows a long toast, with the activity as context, saying track info is
 * unavailable.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {
	final Audio63667 audio;
	
	TrackInfoFailedToast(Audio63667 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
