/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; unlike
 * TrackInfoErrorRunnable8, it leaves the pending item and loader fields as they are.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable4 implements Runnable {

	final Audio63646 activity;
	
	// Constructor
	
	UnableToGetInfoRunnable4(Audio63646 activity) {
        this.activity = activity;
    }
	
    // Event handlers and callbacks
	
	@Override
	public void run() {
		
        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
