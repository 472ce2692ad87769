/*
 * When the dialog is cancelled, cancels the running info task with interruption, clears
 * trackInfoItem and the task reference, and removes dialog 3. Without a task, it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class SecondCancelMetadataLoadListener implements DialogInterface.OnCancelListener {
	final Audio63668 audio;
	
	SecondCancelMetadataLoadListener(Audio63668 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.trackInfoItem = null;
			audio.infoTask = null;
			audio.removeDialog(3);
		}
	}
}
