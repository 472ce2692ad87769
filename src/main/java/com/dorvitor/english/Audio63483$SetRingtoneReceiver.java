/*
 * Receives the ringtone service's success and error broadcasts for Audio63483. Both actions are
 * matched and then ignored, so the receiver has no visible effect.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63483$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63483 audio;

	public Audio63483$SetRingtoneReceiver(Audio63483 audioListActivity) {
		audio = audioListActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// NOOP
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			// NOOP
		}
	}
}
