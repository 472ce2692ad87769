package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service.
 */
public class Audio63675$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity this receiver belongs to.
	 */
	Audio63675 activity;

	/**
	 * Every broadcast is ignored. The activity field is never set here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to update
	}
}
