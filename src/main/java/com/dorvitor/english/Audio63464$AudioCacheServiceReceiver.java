/*
 * A broadcast receiver that holds a reference to the audio list activity; its onReceive takes no
 * action on any intent it receives.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63464$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63464 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
