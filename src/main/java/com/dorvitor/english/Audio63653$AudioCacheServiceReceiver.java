/*
 * A broadcast receiver that holds an Audio63653 reference; its onReceive takes no action on any
 * intent.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	public class Audio63653$AudioCacheServiceReceiver
		extends BroadcastReceiver {
		
		Audio63653 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
