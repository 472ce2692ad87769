package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the cache service. The activity takes no action on them.
 */
public class Audio63457$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Every broadcast is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/** The activity this receiver belongs to */
	Audio63457 activity;
}
