package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63452$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * No constructor assigns this field, and onReceive never reads it.
	 */
	Audio63452 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling on this screen.
	}

}
