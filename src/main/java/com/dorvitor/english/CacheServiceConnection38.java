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
		audio.isBound = true;
		// The cache index is requested from this file as soon as the service binds.
		audio.audioCacheService.requestLoad("Audio63681_cache.dat");
		Audio63681.getQueueListenerTag();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Losing the cache service also drops the audio service's queue listener. The service
		// reference itself is kept.
		audio.isBound = false;
		audio.removeAudioServiceQueueListener();
		Audio63681.getQueueListenerTag();
	}
}
