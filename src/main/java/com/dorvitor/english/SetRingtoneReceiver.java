/*
 * Receives the success and error broadcasts of SetRingtoneService, registered by Audio63639 in
 * onStart; both branches take no action.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63639 activity;

	public SetRingtoneReceiver(Audio63639 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;

		action = intent.getAction();
		
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do
		}
	}
	
}
