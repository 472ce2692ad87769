package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection50 implements ServiceConnection {
	final Audio63479 activity;
	
	CacheServiceConnection50(Audio63479 audio) {
		activity = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {    
   	// Once the cache service is bound, cacheServiceBound is set and cache state is loaded from
   	// this activity's own file.
   	activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
   	activity.cacheServiceBound = true;
   	activity.audioCacheService.requestLoad("Audio63479_cache.dat");
    
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		// Losing the service clears cacheServiceBound and drops the playlist loader.
		activity.cacheServiceBound = false;
		activity.playlistLoader = null;
	}	
}
