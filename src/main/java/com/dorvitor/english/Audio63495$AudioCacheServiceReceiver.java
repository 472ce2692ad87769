package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives audio cache events for the activity
public class Audio63495$AudioCacheServiceReceiver extends BroadcastReceiver {
	// Host activity
	Audio63495 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only calls isCacheLoggingEnabled(), which returns false. The intent itself is not read.
		Audio63495.isCacheLoggingEnabled();
	}
}
