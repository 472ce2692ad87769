/*
 * Receives the ringtone service's two outcomes, success and error, and takes no action on either;
 * onReceive only compares the action string.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63500$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63500             activity;
    
    public Audio63500$SetRingtoneReceiver(final Audio63500             activity) {
        super();
        
        this.activity = activity;
    }
    
    @Override
    public void onReceive(         
           final Context   context, 
           final Intent    intent) {
        final String    action = intent.getAction();
        
        // Neither outcome produces feedback here; the activity gives no toast for a set or failed
        // sound.
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // the ringtone has been set; nothing to do
        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            // setting the ringtone failed; nothing to do
        }
    }
}
