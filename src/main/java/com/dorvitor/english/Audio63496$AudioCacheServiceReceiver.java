/*
 * Receives cache-service broadcasts; onReceive only calls Audio63496.isCacheLoggingEnabled, which
 * returns false, and changes no state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63496$AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Audio63496 activity;

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			Audio63496.isCacheLoggingEnabled();
		}
	}
