/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the audio screen.
 * onReceive only compares the action string and discards the result, so neither broadcast changes
 * any state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63478$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63478 activity;

    public Audio63478$SetRingtoneReceiver(Audio63478 audio63478) {
        this.activity = audio63478;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
        }
    }
}
