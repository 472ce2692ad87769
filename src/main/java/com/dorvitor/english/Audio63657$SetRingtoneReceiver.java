/*
 * Receives the ringtone service's success and error broadcasts for the audio activity. Both
 * actions are matched but change nothing, so the receiver only fills the registration made in
 * onStart and removed in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63657$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio63657 activity;
	
	public Audio63657$SetRingtoneReceiver(Audio63657 audioactivity63657)
	{
		super();
		activity = audioactivity63657;
	}
	
    @Override
	public void onReceive(Context context, Intent intent)
	{
    	final String action = intent.getAction();
    	
    	if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action))
    	{
    	}
    	else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action))
    	{
    	}
	}
}
