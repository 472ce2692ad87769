/*
 * Broadcast receiver tied to the Audio63635 screen whose onReceive ignores every broadcast it is
 * given.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63635$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63635 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}
