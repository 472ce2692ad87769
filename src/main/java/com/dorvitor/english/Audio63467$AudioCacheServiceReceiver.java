/*
 * Broadcast receiver for the audio cache service; its onReceive ignores every broadcast it is
 * given.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63467$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63467 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
		// Nothing to do.
	}
}
