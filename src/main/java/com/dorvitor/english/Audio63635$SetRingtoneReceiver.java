package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService results; both outcomes are ignored, so neither success nor failure
 * is shown.
 */
public class Audio63635$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63635 activity;

	public Audio63635$SetRingtoneReceiver(Audio63635 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the sound is set.
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here.
		}
	}
}
