/*
 * Broadcast receiver that keeps a reference to the activity and ignores every broadcast it
 * receives.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63475$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63475 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
