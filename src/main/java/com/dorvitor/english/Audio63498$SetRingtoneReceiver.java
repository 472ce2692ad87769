/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is started.
 * onReceive only reads the action and changes nothing on the screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63498$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63498 activity;

    public Audio63498$SetRingtoneReceiver(Audio63498 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
        }
    }
}
