/*
 * Listens for the two result actions of SetRingtoneService, which setAsRingtone starts. Both
 * branches are empty, so neither result changes the screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63624$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio63624 activity;
	
	public Audio63624$SetRingtoneReceiver(Audio63624 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
