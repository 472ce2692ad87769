/*
 * Receiver registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; its handler
 * reads the action but changes no activity, view or preference state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63647$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio63647 activity;
	
    public Audio63647$SetRingtoneReceiver(Audio63647 activity) {
        super();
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
