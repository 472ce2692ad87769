/*
 * Broadcast receiver that takes no action on any intent it receives and so leaves the audio screen
 * unchanged.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63647$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio63647 activity;
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // cache broadcasts need no handling here
    }
}
