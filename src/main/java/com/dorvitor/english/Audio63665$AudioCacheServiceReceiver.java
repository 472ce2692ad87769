package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts from the AudioCacheService. Nothing is handled.
 */
public class Audio63665$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63665 activity;

	/**
	 * Every broadcast is ignored; the activity field is never set in this class.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	} // onReceive()
} // class Audio63665$AudioCacheServiceReceiver
