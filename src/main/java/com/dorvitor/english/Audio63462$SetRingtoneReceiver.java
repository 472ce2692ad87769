/*
 * Broadcast receiver the activity registers for the ringtone service's RINGTONE_SET and ERROR
 * actions; onReceive tells the two apart by action but does nothing for either.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63462$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63462 activity;

    public Audio63462$SetRingtoneReceiver(Audio63462 activityv) {
        activity = activityv;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
