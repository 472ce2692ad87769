/*
 * Links the activity to the audio cache service: on connect it unwraps the binder, stores the
 * service, marks it bound and asks it to load the activity's cache file. On disconnect it clears
 * the bound flag, the playlist holder and the service reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioActivityCacheServiceConnection implements ServiceConnection
{
	AudioActivityCacheServiceConnection(Audio63637 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or the casts throw
		// ClassCastException.
		activity.audioCacheService = 
			(AudioCacheService)((ServiceBinder)service).getService();
		
		// cacheServiceBound is true from the moment the cache file load is requested until
		// disconnect.
		activity.cacheServiceBound = true;
		activity.audioCacheService.requestLoad("Audio63637_cache.dat");
		
		Audio63637.isAutoResumeEnabled();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		activity.cacheServiceBound = false;
		
		activity.playlistHolder = null;
		activity.audioCacheService = null;
		
		Audio63637.isAutoResumeEnabled();
	}
	
	final Audio63637 activity;
}
