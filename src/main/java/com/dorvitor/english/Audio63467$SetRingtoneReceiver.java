/*
 * Receives the ringtone service's result broadcasts for the owning activity; the success and error
 * actions are both accepted and neither causes any reaction.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63467$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63467 activity;
    
	public Audio63467$SetRingtoneReceiver(Audio63467 a) {
		activity = a;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
    	if("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		// Nothing to do.
    	}
    	else if("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
    		// Nothing to do.
    	}
    }
}
