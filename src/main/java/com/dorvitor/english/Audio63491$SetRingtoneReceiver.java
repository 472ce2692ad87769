/*
 * Declares a broadcast receiver, bound to the audio activity, that tells the ringtone-set action
 * apart from the ringtone-error action but has no statements in either branch.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63491$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio63491 activity;

	public Audio63491$SetRingtoneReceiver(Audio63491 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
