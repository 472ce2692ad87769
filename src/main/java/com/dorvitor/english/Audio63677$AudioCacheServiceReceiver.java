package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for broadcasts from AudioCacheService.
 */
public class Audio63677$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63677 activity;

	/**
	 * Accepts every broadcast without reading its action or extras.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here
	}
}
