/*
 * Listens for the ringtone service's success and error broadcasts on behalf of Audio63487; both
 * actions are accepted and neither changes the screen.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from the ringtone service.
 */
public class Audio63487$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio63487 activity;

	public Audio63487$SetRingtoneReceiver(Audio63487 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Neither result needs a UI update.
		if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
