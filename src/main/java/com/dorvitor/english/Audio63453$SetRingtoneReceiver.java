/*
 * Receives the ringtone service's success and error broadcasts on behalf of the activity; neither
 * branch takes any action, so both leave the screen unchanged.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63453$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio63453 activity;

	public Audio63453$SetRingtoneReceiver(Audio63453 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {

		}
	}
}
