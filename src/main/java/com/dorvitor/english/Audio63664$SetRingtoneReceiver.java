/*
 * Receiver that the activity registers in onStart and unregisters in onStop for the set-ringtone
 * service's RINGTONE_SET and ERROR broadcasts. It keeps the activity passed to its constructor,
 * and on each delivery it reads the action and compares it with those two names.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63664$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63664 activity;

    public Audio63664$SetRingtoneReceiver(Audio63664 audio) {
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
