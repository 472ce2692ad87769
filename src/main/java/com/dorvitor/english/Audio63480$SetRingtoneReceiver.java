/*
 * Broadcast receiver tied at construction to the activity it serves; onReceive reads the intent
 * action but makes no change for a ringtone-set, error or any other broadcast.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63480$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63480 activity;

	public Audio63480$SetRingtoneReceiver(final Audio63480 audio) {
		activity = audio;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Get the action
		final String action = intent.getAction();
		// The action only picks which comparison runs; neither result is used, so each broadcast
		// ends here without effect.
		if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
		}
	}
}
