package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service.
 */
public class Audio63680$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio63680 audio;

	/**
	 * Every broadcast is ignored, and audio is never assigned in this class.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to do at this time
	}
}
