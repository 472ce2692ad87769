/*
 * Declares a broadcast receiver that keeps a package-visible reference to the list activity it
 * belongs to.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63473$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio63473 activity;

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	}
}
