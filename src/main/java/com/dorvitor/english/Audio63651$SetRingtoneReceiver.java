/*
 * Listens for the ringtone service's done and error broadcasts while the audio screen is started;
 * onReceive reads the action and compares it with those two names without changing any state or
 * view.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63651$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63651 activity;

    public Audio63651$SetRingtoneReceiver (Audio63651 activity) {
        super();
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
