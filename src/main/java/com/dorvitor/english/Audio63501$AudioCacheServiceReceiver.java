package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the AudioCacheService when events occur during cache operations.
 */
public class Audio63501$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio63501 activity;
	
	/**
	 * Every broadcast is ignored, so registering this receiver changes nothing in the activity.
	 */
	@Override
	public void onReceive (Context context, Intent intent)
	{		
		/* cache events need no handling here */
	}
}
