/*
 * On cancelling the loading dialog, stops the running track-info task, drops the pending item and
 * the task reference, and removes dialog 3; with no task it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class MetadataCancelListener implements DialogInterface.OnCancelListener {

	MetadataCancelListener (Audio63631 audio63631) {
		activity = audio63631;
	}

	public void onCancel (DialogInterface dialog) {

		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);

			// References are cleared after cancel so a later request starts from an empty state.
			activity.pendingItem = null;
			activity.trackInfoTask = null;

			activity.removeDialog(3);
		}

	}

	private final Audio63631 activity;

}
