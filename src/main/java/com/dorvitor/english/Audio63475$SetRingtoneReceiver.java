/*
 * Receiver for the ringtone service's result broadcasts. The activity registers it in onStart and
 * unregisters it in onStop, and both actions are matched without any effect.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63475$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63475 activity;

	public Audio63475$SetRingtoneReceiver(Audio63475 activity) {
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
