/*
 * Connects Audio63488 to the audio cache service. On connect it stores the service, marks it bound
 * and asks it to load this activity's own cache file. On disconnect it clears the bound flag and
 * the activity's playlistTask.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection54 implements ServiceConnection {

    CacheServiceConnection54(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires a ServiceBinder whose service is an AudioCacheService; any other
        // binder throws ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestLoad("Audio63488_cache.dat");
    }

    @Override
  public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        activity.playlistTask = null;
    }

    final Audio63488 activity;
}
