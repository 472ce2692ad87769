/*
 * Holds the owning activity and matches the ringtone service's set and error broadcasts; neither
 * action changes anything on screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for set ringtone service.
 */
public class Audio63461$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63461 activity;
	
	public Audio63461$SetRingtoneReceiver(Audio63461 activity) {
		super();
		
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
