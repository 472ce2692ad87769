/*
 * Receives broadcasts and takes no action on any of them, because onReceive has an empty body.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63490$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio63490 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
