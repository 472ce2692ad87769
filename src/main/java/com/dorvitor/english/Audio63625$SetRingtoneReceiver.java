package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the outcome from SetRingtoneService. Neither RINGTONE_SET nor ERROR shows anything to
 * the user.
 */
public class Audio63625$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63625 activity;

    public Audio63625$SetRingtoneReceiver(Audio63625 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing is shown when the sound has been set
        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            // Nothing is shown on an error
        }
    }
}
