/*
 * Listens for the ringtone service's set and error broadcasts on behalf of the audio screen and
 * takes no action on either; it keeps the activity passed in.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63622$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63622 activity;

	public Audio63622$SetRingtoneReceiver(Audio63622 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
