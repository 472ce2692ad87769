/*
 * When the dialog is cancelled, cancels the running info task with interruption, drops the pending
 * item and removes dialog 3. Without a task, it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataLoadListener2 implements DialogInterface.OnCancelListener {
	final Audio63667 audio;
	
	CancelMetadataLoadListener2(Audio63667 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.infoTask = null;
			audio.pendingItem = null;
			audio.removeDialog(3);
		}
	}
}
