package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the activity for ringtone results. Both actions are received and ignored.
 */
public class Audio63675$SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * The action broadcast when a ringtone has been set.
	 */
	public static final String RINGTONE_SET = "com.dorvitor.english.SetRingtoneService.RINGTONE_SET";
	
   /**
     * The activity that should receive the received messages.
     */
	final Audio63675 activity;
		
    public Audio63675$SetRingtoneReceiver(Audio63675 activity) {
		this.activity = activity;
	}

	/**
     * Called when the ringtone service sends an update.
     * @param context The context in which the receiver is running.
     * @param intent The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (RINGTONE_SET.equals(action)) {
            // Do nothing
        }
        else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            // Do nothing
        }
    }
}
