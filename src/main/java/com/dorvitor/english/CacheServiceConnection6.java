/*
 * Binds the activity to the audio cache service. On connect it stores the service, marks it bound
 * and asks it to load the named cache file. On disconnect it clears both the flag and the
 * reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
	final Audio63620 player;
	
	CacheServiceConnection6(Audio63620 player) {
		this.player = player;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder localBinder) {
		ServiceBinder binder = (ServiceBinder)localBinder;
		
		player.cacheService = (AudioCacheService)binder.getService();
		player.cacheBound = true;
		player.cacheService.requestLoad("Audio63620_cache.dat");
		
		// Both callbacks end with this same static call, made after the binding state is updated.
		Audio63620.createPlayerListener();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		player.cacheBound = false;
		player.clearCacheService();

		Audio63620.createPlayerListener();
	}
}
