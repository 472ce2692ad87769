package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio63483.onStart registers the other three receivers, not this one.
 */
public class Audio63483$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63483 audio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here.
	} // end onReceive

}
