/*
 * Broadcast receiver that the list activity registers in onStart for SetRingtoneService's
 * RINGTONE_SET and ERROR actions and unregisters in onStop. It keeps the activity passed to its
 * constructor.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63473$SetRingtoneReceiver extends
		BroadcastReceiver {
	final Audio63473 activity;

	public Audio63473$SetRingtoneReceiver(
			Audio63473 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
			"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
		}
	}
}
