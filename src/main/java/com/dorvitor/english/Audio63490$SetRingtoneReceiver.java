/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts but changes nothing for
 * either one. The result of the error comparison is not used.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63490$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio63490 activity;
	
	public Audio63490$SetRingtoneReceiver(Audio63490 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
		}
	}
}
