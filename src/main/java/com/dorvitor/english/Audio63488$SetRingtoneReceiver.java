package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
 */
public class Audio63488$SetRingtoneReceiver extends BroadcastReceiver {

    /**
    * The activity that manages this receiver.
    */
    final Audio63488 activity;
    
    /**
    * Creates a new broadcast receiver to receive ringtone change completion broadcasts.
    *  
    * @param activity The activity that manages this receiver.
    */
    public Audio63488$SetRingtoneReceiver(Audio63488 activity) {
        super();
        this.activity = activity;
    }
    
    /**
    * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
    * Does nothing.
    * 
    * @param context The Context in which the receiver is running.
    * @param intent The Intent being received from the service.
    */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These action strings must match the filter built in Audio63488.onStart. Any other action
        // falls through.
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            
        } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            
        }
    }    
}
