package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the cache service, loads its state file and tracks the binding in cacheBound.
 */
final class CacheServiceConnection16 implements ServiceConnection {

	final Audio63646 activity;
	
	// Constructor

    CacheServiceConnection16(Audio63646 activity) {
        this.activity = activity;
    }

    // Events

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    	
        ServiceBinder binder = (ServiceBinder) service;
        activity.audioCacheService = (AudioCacheService) binder.getService();
        activity.cacheBound = true;
        // Each activity loads its own cache file name.
        activity.audioCacheService.requestLoad("Audio63646_cache.dat");

        Audio63646.isAutoResumeEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    	activity.cacheBound = false;
        // Disconnect clears cacheBound and drops the playlist loader.
        activity.playlistLoader = null;

        Audio63646.isAutoResumeEnabled();
    }
}
