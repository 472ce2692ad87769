/*
 * Connects the activity to the audio cache service. On connect it stores the service in
 * audioCacheService, sets cacheBound and requests loading of the named cache file. On disconnect
 * it clears cacheBound and the service reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerCacheServiceConnection implements ServiceConnection {
	final Audio63621 player;
	
	PlayerCacheServiceConnection(Audio63621 player) {
		this.player = player;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder localBinder) {
		ServiceBinder binder = (ServiceBinder)localBinder;
		
		player.audioCacheService = (AudioCacheService)binder.getService();
		player.cacheBound = true;
		// The load is requested only after the reference and the bound flag are both set.
		player.audioCacheService.requestLoad("Audio63621_cache.dat");
		
		Audio63621.isAutoResumeEnabled();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Connect and disconnect both end in isAutoResumeEnabled, after the binding state is
		// updated.
		player.cacheBound = false;
		player.clearCacheService();

		Audio63621.isAutoResumeEnabled();
	}
}
