package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status broadcasts from the SetRingtoneService. Nothing is shown
 * to the user.
 */
public class Audio63665$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63665 activity;
	public Audio63665$SetRingtoneReceiver(Audio63665 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both actions are accepted and dropped. Neither a successful ringtone change nor an error
		// is reported to the user.
		String action = intent.getAction();
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Ringtone set; nothing to do
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported
		}
	} // onReceive()
} // class Audio63665$SetRingtoneReceiver
