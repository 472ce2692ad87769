/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable9 implements Runnable {
	private final Audio63467 audio; UnableToGetInfoRunnable9(final Audio63467 audio) { this.audio=audio; }
	public final void run() { audio.removeDialog(3); Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); }
}
