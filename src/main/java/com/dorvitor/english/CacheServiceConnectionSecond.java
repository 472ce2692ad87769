package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the cache service, loads its state file and sets finishing while it is bound.
 */
final class CacheServiceConnectionSecond implements ServiceConnection {

	final Audio63647 activity;
	
	// Constructor

    CacheServiceConnectionSecond(Audio63647 activity) {
        this.activity = activity;
    }

    // Events

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    	
        ServiceBinder binder = (ServiceBinder) service;
        activity.audioCacheService = (AudioCacheService) binder.getService();
        activity.finishing = true;
        // Each activity loads its own cache file name.
        activity.audioCacheService.requestLoad("Audio63647_cache.dat");

        Audio63647.isAutoResumeEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    	activity.finishing = false;
        // Disconnect clears finishing and drops the playlist loader.
        activity.playlistLoader = null;

        Audio63647.isAutoResumeEnabled();
    }
}
