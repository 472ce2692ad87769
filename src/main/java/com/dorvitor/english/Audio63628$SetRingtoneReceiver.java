package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is responsible for receiving messages from the ringtone service.
 */
public class Audio63628$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63628 activity;

    public Audio63628$SetRingtoneReceiver(Audio63628 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Both the success and error broadcasts are received, and neither changes anything in the
     * activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do
        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do
        }
    }
}
