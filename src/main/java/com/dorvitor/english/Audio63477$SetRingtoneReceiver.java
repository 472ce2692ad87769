/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity. onReceive
 * only compares the action string and changes no state for either outcome.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63477$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63477 activity;

    public Audio63477$SetRingtoneReceiver(Audio63477 activity) {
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
