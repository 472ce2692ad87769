/*
 * Receives audio cache broadcasts; onReceive ignores every intent it gets and never reads the
 * activity field.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63648$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63648 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here
	}
}
