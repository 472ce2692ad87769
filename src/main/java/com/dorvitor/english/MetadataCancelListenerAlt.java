/*
 * When the loading dialog is cancelled, cancels any running track-info task, clears the pending
 * item and task through the activity's helpers, and removes dialog 3; with no task it does
 * nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class MetadataCancelListenerAlt implements DialogInterface.OnCancelListener {

	MetadataCancelListenerAlt (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void onCancel (DialogInterface dialog) {

		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);

			// The item is cleared before the task, then dialog 3 goes last.
			activity.clearTrackInfoItem(activity);
			activity.clearTrackInfoTask(activity);

			activity.removeDialog(3);
		}

	}

	private final Audio63632 activity;

}
