/*
 * Broadcast receiver whose onReceive ignores every intent it gets, so no broadcast changes the
 * activity.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63480$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63480 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Cache broadcasts need no handling here.
	}
}
