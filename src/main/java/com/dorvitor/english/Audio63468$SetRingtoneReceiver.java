/*
 * Listens for the set-ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of
 * Audio63468; both branches are empty, so neither outcome changes the screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63468$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63468 activity;

    public Audio63468$SetRingtoneReceiver(final Audio63468 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
