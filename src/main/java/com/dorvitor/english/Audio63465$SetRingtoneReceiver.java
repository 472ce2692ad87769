/*
 * Receives the ringtone service's result broadcasts for the Audio63465 screen, which registers it
 * in onStart and unregisters it in onStop; the success and error actions are both matched, but
 * neither changes the screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63465$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63465 activity;

    public Audio63465$SetRingtoneReceiver(
            Audio63465 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // No action is taken for these broadcasts
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
