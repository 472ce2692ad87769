package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for audio cache broadcasts. It currently ignores them.
 */
public class Audio63659$AudioCacheServiceReceiver
	extends BroadcastReceiver {
	
	Audio63659 activity;

	/**
	 * Returns without reading the intent.
	 */
	@Override
	public void onReceive(
		final Context context, final Intent intent) {
	}
		
}
