package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63676$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63676 activity;

	/**
	 * Cache service broadcasts arrive here and are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here
	}
}
