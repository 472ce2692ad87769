package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection44 implements ServiceConnection {
	private final RingtoneActivity audio; CacheServiceConnection44(final RingtoneActivity audio) { this.audio=audio; }
	/**
	 * Marks the cache as ready before asking it to load its data file.
	 */
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.serviceReady = true; audio.audioCacheService.requestLoad("Audio63467_cache.dat");
		RingtoneActivity.getRepeatMode(); }
	public final void onServiceDisconnected(ComponentName name) {
		// The ready flag is cleared before handleCacheDisconnect runs.
		audio.serviceReady = false; audio.handleCacheDisconnect();

		RingtoneActivity.getRepeatMode();
	}
}
