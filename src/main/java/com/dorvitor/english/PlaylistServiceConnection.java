package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound cache service on Audio63473 and asks it to load this screen's cache file.
 */
final class PlaylistServiceConnection implements ServiceConnection {
	final Audio63473 activity;

	PlaylistServiceConnection(Audio63473 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheBound = true;
		activity.audioCacheService.requestLoad("Audio63473_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheBound = false;
		activity.playlistLoader = null;
	}
}
