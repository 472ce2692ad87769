/*
 * Broadcast receiver that keeps an Audio63658 reference; its onReceive changes nothing for any
 * intent it receives.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63658$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63658 audio;

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
