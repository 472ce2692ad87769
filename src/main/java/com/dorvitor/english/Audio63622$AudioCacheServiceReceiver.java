/*
 * Broadcast receiver holding an activity reference; its onReceive takes no action on any intent.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63622$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63622 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
