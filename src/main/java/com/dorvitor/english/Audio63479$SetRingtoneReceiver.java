/*
 * Receives the ringtone service's success and error broadcasts while the activity is started. Both
 * action branches are empty, so neither outcome changes anything on screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63479$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63479 activity;

	public Audio63479$SetRingtoneReceiver(Audio63479 activity) {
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
