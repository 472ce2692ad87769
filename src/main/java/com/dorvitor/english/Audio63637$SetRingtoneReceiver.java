/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the audio screen, which
 * registers it in onStart and unregisters it in onStop. It keeps a reference to that activity and
 * takes no action for either result.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63637$SetRingtoneReceiver extends BroadcastReceiver {
    
    final Audio63637 activity;
    
    public Audio63637$SetRingtoneReceiver(Audio63637 activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Neither result of setting a ringtone needs handling here.
        if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
        }
    }

}
