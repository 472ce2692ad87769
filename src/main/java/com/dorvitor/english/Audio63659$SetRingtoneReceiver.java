/*
 * Receives the success and error broadcasts from SetRingtoneService, which the activity registers
 * for in onStart; both actions are accepted and dropped without any change to the screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for results from SetRingtoneService.
 */
public class Audio63659$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio63659 activity;
    
	/**
	 * Constructor
	 */
	public Audio63659$SetRingtoneReceiver(
		final Audio63659 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action =
			intent.getAction();
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET"
			.equals(action)) {
			// Nothing to do
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR"
			.equals(action)) {
			// Nothing to do
		}
	}

}
