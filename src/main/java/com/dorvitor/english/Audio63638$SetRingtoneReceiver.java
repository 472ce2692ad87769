/*
 * Receives the ringtone service's result broadcasts for the audio screen and tells RINGTONE_SET
 * apart from ERROR. Neither branch changes the screen's state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Handle the set ringtone service broadcasts.
 */
public class Audio63638$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63638 activity;

    /**
     * Keeps the owning screen, which creates the receiver in onStart and unregisters it in onStop.
     */
    public Audio63638$SetRingtoneReceiver(Audio63638 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
