package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and asks it to load its saved cache state as soon as it connects.
 */
final class CacheServiceConnectionAlt4 implements ServiceConnection
{
	final Audio63466 audio;

	CacheServiceConnectionAlt4(final Audio63466 a) {
		this.audio = a;
	}		
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{	   	
		// The binder must be a ServiceBinder of AudioCacheService or this cast throws.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.serviceReady = true;		
		
		// request to have the cache info loaded
		audio.audioCacheService.requestLoad("Audio63466_cache.dat");

	}			   
	
	@Override
	public final void onServiceDisconnected(ComponentName arg0) 
	{
		// Only the flag is cleared; audioCacheService keeps its last reference.
		audio.serviceReady = false;
		
		// clean up the playlist so that nothing stays in 
		// a queued or playing state
		audio.playlistLoader = null;
		
	}	
}
