/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the Audio63646
 * screen; both are recognized and neither changes anything. The screen registers it in onStart and
 * unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63646$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63646 activity;

    public Audio63646$SetRingtoneReceiver(Audio63646 activity) {
        super();
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context
     * , android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do.
        }
        else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do.
        }
    }

}
