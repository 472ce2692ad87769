/*
 * Receives SetRingtoneService's result broadcasts for the audio screen; it tells the success and
 * error actions apart but changes nothing for either.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63656$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63656 activity;

    public Audio63656$SetRingtoneReceiver(Audio63656 activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else {
            if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
