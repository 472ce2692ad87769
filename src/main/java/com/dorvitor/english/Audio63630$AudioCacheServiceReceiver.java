/*
 * Broadcast receiver whose onReceive only calls the activity's static cache flag getter and
 * discards the returned boolean.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63630$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63630 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio63630.isCacheLogEnabled();
	}
}
