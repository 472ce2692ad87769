package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts and drops them; the activity field is not read here.
 */
public class Audio63624$AudioCacheServiceReceiver
	extends BroadcastReceiver
{
	Audio63624 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache service broadcasts need no handling here.
	}
}
