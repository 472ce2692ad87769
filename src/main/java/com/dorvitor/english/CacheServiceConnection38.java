package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection38 implements ServiceConnection
{
	final Audio63681 audio;
	
	CacheServiceConnection38(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// get service Binder
		final ServiceBinder binder = (ServiceBinder)service;
		// get service Object
		audio.audioCacheService = (AudioCacheService)binder.getService();
		audio.cacheServiceBound = true;
		// The cache index is requested from this file as soon as the service binds.
		audio.audioCacheService.requestLoad("Audio63681_cache.dat");
		Audio63681.isAutoResumeEnabled();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Losing the cache service clears cacheServiceBound and drops the cache service
		// reference.
		audio.cacheServiceBound = false;
		audio.clearCacheService();
		Audio63681.isAutoResumeEnabled();
	}
}
