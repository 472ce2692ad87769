/*
 * Broadcast receiver that holds an Audio63485 field; its onReceive returns without acting on the
 * intent.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63485$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio63485 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}
}
