package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service connection.
 */
final class CacheServiceConnection18 implements ServiceConnection 
{
	/** Parent audio instance. */
	private final Audio63651 audio;
	
	/**
	 * Creates a new CacheServiceConnection instance.
	 * @param audio Parent audio instance.
	 */
	CacheServiceConnection18(final Audio63651 audio)
	{
		this.audio = audio;
	}	
	
	/**
	 * @see ServiceConnection#onServiceConnected(ComponentName, IBinder)
	 */
	@Override
	public void onServiceConnected(final ComponentName className, 
		final IBinder service) 
	{        
		ServiceBinder binder = (ServiceBinder)service;        
        // Assumes the service returns a ServiceBinder. Any other binder throws ClassCastException.
        audio.audioCacheService = (AudioCacheService)binder.getService();
        // cacheBound is set before the cache file is loaded.
        audio.cacheBound = true;
        
        // Load the cache now
        audio.audioCacheService.requestLoad("Audio63651_cache.dat");
        Audio63651.isAutoResumeEnabled();
	}

	/**
	 * @see ServiceConnection#onServiceDisconnected(ComponentName)
	 */
	@Override
	public void onServiceDisconnected(final ComponentName className)
	{
		// Disconnect clears cacheBound and the playlist loader. audioCacheService keeps
		// its reference.
		audio.cacheBound = false;        
        audio.playlistLoader = null;
        Audio63651.isAutoResumeEnabled();
	}
}
