/*
 * Binds the activity to the cache service. On connect it stores the service, sets ready and asks
 * the service to load cache state from its file. On disconnect it clears ready and pendingLoader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection5 implements ServiceConnection {
	final Audio63480 activity;
	
	AltCacheServiceConnection5(Audio63480 audio) {
		activity = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {    
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
   	activity.ready = true;
   	activity.audioCacheService.requestLoad("Audio63480_cache.dat");
    
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		activity.ready = false;
		activity.pendingLoader = null;
	}	
}
