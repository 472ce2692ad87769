package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63452$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63452 activity;

	public Audio63452$SetRingtoneReceiver(Audio63452 activity) {

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Registered in onStart for both ringtone results; neither changes this screen, so the
		// user sees no confirmation or error from here.
		final String action = intent.getAction();
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to update once the ringtone is set
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not shown on this screen
		}
	}

}
