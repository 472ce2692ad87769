package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for audio caching service events.
 */
public class Audio63461$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63461 activity;
	
	/**
	 * The handler reads the activity reference and takes no further action.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
