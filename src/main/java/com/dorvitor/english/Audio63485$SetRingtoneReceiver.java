/*
 * Registered by Audio63485 for SetRingtoneService's RINGTONE_SET and ERROR actions. onReceive only
 * compares action strings and changes no state, so neither outcome reaches the screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for getting notified from the SetRingtoneService when done.
 */
public class Audio63485$SetRingtoneReceiver extends BroadcastReceiver 
{
	private final Audio63485	activity;

	public Audio63485$SetRingtoneReceiver(Audio63485 activity)
	{
		this.activity = activity;
	}
	
	/*
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
		}
	}
}
