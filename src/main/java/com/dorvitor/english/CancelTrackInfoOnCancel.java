/*
 * When its dialog is cancelled, cancels any running track-info task with interruption. It then
 * forgets that task and its item and removes dialog 3. If no task is pending, it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoOnCancel implements DialogInterface.OnCancelListener {
	final Audio63461 audio;

	CancelTrackInfoOnCancel(Audio63461 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.trackInfoTask = null;
			audio.trackInfoItem = null;
			audio.removeDialog(3);
		}
	}
}
