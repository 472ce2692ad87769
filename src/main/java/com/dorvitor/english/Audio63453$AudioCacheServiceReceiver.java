package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts; it takes no action on any of them.
 */
public class Audio63453$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio63453 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling in this activity.
	}
}
