/*
 * Gets the ringtone service's success and error broadcasts for the screen that built it, which
 * registers it in onStart and drops it in onStop; both actions are matched but do nothing.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63501$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio63501 activity;
	
	public Audio63501$SetRingtoneReceiver (Audio63501 activity)
	{
		super ();
		this.activity = activity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		/* handle the intent action */
		String action = intent.getAction ();
		
		// The constant string is on the left, so a null action matches neither branch and throws
		// nothing.
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals (action))
		{
		}
		else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals (action))
		{
		}
	}
}
