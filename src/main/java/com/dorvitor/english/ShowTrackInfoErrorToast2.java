/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ShowTrackInfoErrorToast2 implements Runnable {
	
	final Audio63496 audio;

	ShowTrackInfoErrorToast2(Audio63496 a) {
		this.audio = a;
	}

	public final void run() {
		audio.removeDialog(3);
		Toast
				.makeText(audio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
