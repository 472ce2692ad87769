/*
 * Connection callbacks for Audio63625's cache service: connecting stores the service, sets
 * cacheBound and requests Audio63625_cache.dat; disconnecting clears cacheBound and drops
 * listTask, while audioCacheService keeps its reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class CacheServiceConnection9 implements ServiceConnection {

    private final Audio63625 audio;

    CacheServiceConnection9(Audio63625 audio2) { this.audio = audio2; }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder, or this cast throws ClassCastException.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheBound = true;
        audio.audioCacheService.requestLoad("Audio63625_cache.dat");
        Audio63625.isFirstRun();
    }

    public void onServiceDisconnected(ComponentName name) {
        audio.cacheBound = false;
        audio.listTask = null;
        Audio63625.isFirstRun();
    }
}
