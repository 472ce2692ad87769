/*
 * Broadcast receiver that holds an Audio63488 field and takes no action in onReceive for any
 * intent it receives.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63488$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63488 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
