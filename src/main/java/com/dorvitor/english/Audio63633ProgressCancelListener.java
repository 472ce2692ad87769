package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancels the running track info lookup when its progress dialog is cancelled.
 */
final class Audio63633ProgressCancelListener implements DialogInterface.OnCancelListener {

	Audio63633ProgressCancelListener (Audio63633 audio63633) {
		activity = audio63633;
	}

	/**
	 * Does nothing without a task. cancel(true) may interrupt the worker thread; the item and the
	 * task are then dropped and dialog 3 removed.
	 */
	public void onCancel (DialogInterface dialog) {

		if (activity.trackInfoTask != null) {

			activity.trackInfoTask.cancel(true);

			activity.trackInfoItem = null;

			activity.trackInfoTask = null;

			activity.removeDialog(3);

		}

	}

	private final Audio63633 activity;

}
