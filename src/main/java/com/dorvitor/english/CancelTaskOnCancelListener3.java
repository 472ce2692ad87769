/*
 * On dialog cancel, stops a running track-info loader with interruption, clears it and the pending
 * track item, and removes dialog id 3. If no loader is running, it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener3 implements DialogInterface.OnCancelListener {

	final Audio63646 activity;
	
	// Constructor
	
	CancelTaskOnCancelListener3(Audio63646 activity) {
        this.activity = activity;
    }
	
    // Event handlers and callbacks
	
	@Override
	public void onCancel(DialogInterface dialog) {
		
		if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
            activity.pendingTrackItem = null;

            activity.removeDialog(3);
        }
	}
}
