/*
 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts for Audio63472, which
 * registers it in onStart and unregisters it in onStop; neither branch changes the activity.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63472$SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * Owning screen, fixed at construction. Neither branch reads it.
     */
    final Audio63472 activity;

    public Audio63472$SetRingtoneReceiver(Audio63472 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {

        }
    }

}
