/*
 * Declares a broadcast receiver that holds a field for the audio activity and has a receive
 * handler with no statements.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63491$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63491 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
