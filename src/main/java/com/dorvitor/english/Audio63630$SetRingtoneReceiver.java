/*
 * Keeps the activity it was built for and, on each broadcast, only compares the action with the
 * ringtone-set and ringtone-error strings; neither match changes anything.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63630$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63630 activity;

	public Audio63630$SetRingtoneReceiver(Audio63630 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;

		action = intent.getAction();

		if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
			"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
		}
	}
}
