/*
 * When the dialog is cancelled while an info task exists, it cancels that task with interruption
 * allowed, clears the task and pending item and removes dialog 3. With no task it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataListener2 implements DialogInterface.OnCancelListener {
	
	final Audio63496 audio;

	CancelMetadataListener2(Audio63496 a) {
		this.audio = a;
	}

	public final void onCancel(DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);

			Audio63496.clearInfoTask(audio);
			Audio63496.clearPendingInfoItem(audio);

			audio.removeDialog(3);
		}
	}
}
