/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
 * started, but both branches of onReceive are empty, so neither broadcast changes anything.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63631$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio63631 activity;
    
    public Audio63631$SetRingtoneReceiver(final Audio63631 audio) {
        this.activity = audio;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {}
        else if (!"com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {}
    }
}
