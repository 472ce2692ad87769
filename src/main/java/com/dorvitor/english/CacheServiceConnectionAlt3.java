package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for SoundPickerActivity and starts loading its stored index.
 */
final class CacheServiceConnectionAlt3 implements ServiceConnection
{
	final SoundPickerActivity playerActivity;

	CacheServiceConnectionAlt3(SoundPickerActivity playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
		{
		this.playerActivity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		this.playerActivity.serviceBound = true;

		// This file name differs from the one PlaybackActivity's connection loads, which keeps
		// their caches separate.
		this.playerActivity.audioCacheService.requestLoad("Audio63680_cache.dat");

		SoundPickerActivity.getPlaybackMode();
		}

	@Override
	public void onServiceDisconnected(ComponentName className)
		{
		this.playerActivity.serviceBound = false;

		// On disconnect the activity's cache-derived state is cleared.
		SoundPickerActivity.clearCacheState(this.playerActivity);

		SoundPickerActivity.getPlaybackMode();
		}
}
