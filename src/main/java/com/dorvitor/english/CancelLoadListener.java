/*
 * When dialog 3 is cancelled during a track info load, cancels the task with interruption, clears
 * it through clearInfoTask, drops the pending item and removes the dialog; with no task nothing
 * happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio63460 audio;
    
    CancelLoadListener(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Stop loading the track's information and dismiss the progress dialog
		if(audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.clearInfoTask();
			audio.clearPendingItem();
			audio.removeDialog(3);
		}
	}
}
