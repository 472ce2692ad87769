/*
 * Connects the activity to its cache service. On connect it takes the service from the binder,
 * marks the binding live and asks the service to load a named cache file. On disconnect it clears
 * the bound flag and drops the pending task.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection15 implements ServiceConnection {
	
	final Audio63645 activity;
	
	CacheServiceConnection15(Audio63645 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		// The casts expect a ServiceBinder that holds an AudioCacheService. Any other binder
		// throws ClassCastException.
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
		// This is set after cacheService is assigned, so the flag is never true while that field
		// is still unset.
		this.activity.cacheServiceBound = true;
		this.activity.cacheService.requestLoad("Audio63645_cache.dat");
		Audio63645.isAutoResumeEnabled();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// cacheServiceBound tracks the binding. It is cleared here before the follow-up calls.
		this.activity.cacheServiceBound = false;
		this.activity.pendingTask = null;
		Audio63645.isAutoResumeEnabled();
	}
}
