/*
 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts while Audio63633 is started;
 * onReceive reads the action but changes no state and does not use the stored activity.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63633$SetRingtoneReceiver
extends BroadcastReceiver {
    final Audio63633 activity;

    public Audio63633$SetRingtoneReceiver(Audio63633 activity) {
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
