/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the audio list activity,
 * which registers it in onStart and unregisters it in onStop; neither action changes any state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63464$SetRingtoneReceiver extends BroadcastReceiver {			
	final Audio63464 activity;
	public Audio63464$SetRingtoneReceiver(Audio63464 audio63464) {
		this.activity = audio63464;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
}
