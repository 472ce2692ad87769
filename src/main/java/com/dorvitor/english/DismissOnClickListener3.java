/*
 * Clears the activity's showingTrackInfo flag on any click in its dialog, whichever button was
 * pressed.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnClickListener3 implements DialogInterface.OnClickListener {

	final Audio63646 activity;
	
	// Constructor
	
	DismissOnClickListener3(Audio63646 activity) {
        this.activity = activity;
    }
	
    // Event handlers and callbacks
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		activity.showingTrackInfo = false;
	}
}
