/*
 * On cancel, a set trackInfoTask is cancelled with interruption, the task and item fields are
 * cleared and dialog 3 is removed. When no task is set, nothing happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class LoadCancelListener2 implements DialogInterface.OnCancelListener {
	final Audio63479 activity;
	
	LoadCancelListener2(Audio63479 audio) {
		activity = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface arg0) {
		if (activity.trackInfoTask != null) {
	 	   activity.trackInfoTask.cancel(true);
	 	   activity.trackInfoTask = null;
	 	   activity.trackInfoItem = null;
	 	   activity.removeDialog(3);
		}
	}
}
