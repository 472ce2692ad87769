/*
 * Receives SetRingtoneService result broadcasts for the activity, which registers it in onStart
 * and unregisters it in onStop. onReceive compares the action strings but changes no activity or
 * view state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Handles events posted by SetRingtoneService
public class Audio63495$SetRingtoneReceiver extends BroadcastReceiver {
	// Host activity
	final Audio63495 activity;
	
	public Audio63495$SetRingtoneReceiver(Audio63495 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
		}
	}
}
