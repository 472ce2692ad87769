package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the background SetRingtoneService. The results are not shown to
 * the user.
 */
public class Audio63457$SetRingtoneReceiver extends BroadcastReceiver {
	public Audio63457$SetRingtoneReceiver(Audio63457 a) {
		super();
		
		activity = a;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both outcomes are recognized, but neither one changes the activity's state or display.
		if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	/** The activity this receiver belongs to */
	final Audio63457 activity;
}
