/*
 * Receives the ringtone service's set and error broadcasts for the audio screen, which registers
 * it in onStart and unregisters it in onStop; the screen's state is kept but is not touched.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63636$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63636 activity;

    public Audio63636$SetRingtoneReceiver(final Audio63636 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        // Neither broadcast needs any handling here.
        if("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
