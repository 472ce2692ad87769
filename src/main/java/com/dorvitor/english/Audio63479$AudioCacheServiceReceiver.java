/*
 * Receives broadcasts, but onReceive has an empty body, so every intent it gets is ignored.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63479$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63479 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
    }
	
}
