package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and asks it to load this screen's cache file.
 */
final class Audio63633CacheConnection implements ServiceConnection {

	Audio63633CacheConnection (Audio63633 audio63633) {
		activity = audio63633;
	}

	/**
	 * serviceBound follows the cache service binding; the player connection uses serviceConnected.
	 */
	public void onServiceConnected (ComponentName className, IBinder iBinder) {

		activity.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();

		activity.serviceBound = true;

		activity.audioCacheService.requestLoad("Audio63633_cache.dat");

	}

	/**
	 * The flag drops and the playlist loader is dropped; audioCacheService keeps its last
	 * reference.
	 */
	public void onServiceDisconnected (ComponentName className) {

		activity.serviceBound = false;

		activity.loadTask = null;

	}

	private final Audio63633 activity;

}
