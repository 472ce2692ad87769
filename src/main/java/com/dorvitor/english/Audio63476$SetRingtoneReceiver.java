/*
 * Receives the ringtone service's success and error broadcasts for the activity that registers it
 * in onStart; both actions are matched, but neither changes anything.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63476$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63476 activity;

    public Audio63476$SetRingtoneReceiver(Audio63476 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Results of setting a ringtone are received but not acted on
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {

        }
    }

}
