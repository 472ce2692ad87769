/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoErrorRunnable15 implements Runnable {
	final Audio63461 audio;

	TrackInfoErrorRunnable15(Audio63461 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
