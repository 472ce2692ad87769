package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives updates from audio cache service.
 */
public class Audio63487$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * onReceive uses neither this activity nor the intent.
	 */
	Audio63487 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache broadcasts need no UI update.
	}
}
