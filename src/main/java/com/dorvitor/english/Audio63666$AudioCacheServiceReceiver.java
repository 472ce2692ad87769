package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listener class for AudioCacheService notifications. */
public class Audio63666$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * onReceive handles no action, so broadcasts delivered here change nothing in the activity.
	 */
	Audio63666 activity;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive( Context context, Intent intent ) {
		// Nothing to handle.
	}

}
