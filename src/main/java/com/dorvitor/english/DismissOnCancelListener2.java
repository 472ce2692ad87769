/*
 * Clears the activity's showingTrackInfo flag when its dialog is cancelled, so the track info is
 * no longer marked as showing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnCancelListener2 implements DialogInterface.OnCancelListener {

	final Audio63646 activity;
	
	// Constructor
	
	DismissOnCancelListener2(Audio63646 activity) {
        this.activity = activity;
    }
	
    // Event handlers and callbacks
	
	@Override
	public void onCancel(DialogInterface dialog) {
		
		activity.showingTrackInfo = false;
	}
}
