/*
 * Receives the ringtone service's result broadcasts, which the activity registers for in onStart.
 * Both the success action and the error action are matched, and neither changes the activity or
 * its screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class gets state updates from SetRingtoneService
 */
public class Audio63677$SetRingtoneReceiver extends BroadcastReceiver {
        final Audio63677 activity;

        public Audio63677$SetRingtoneReceiver(Audio63677 activity) {
                this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // No feedback is shown for either result
                if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
                } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
                }
        }
}
