package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Defines callbacks for cache service binding, passed to bindService()
final class CacheServiceConnection17 implements ServiceConnection {

    final Audio63648 activity;

    CacheServiceConnection17(Audio63648 activity)
    {
        this.activity = activity;
    }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
      // Assigned before requestLoad below, which is called through this field.
      activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();

      // Mark the cache service as bound
      activity.cacheBound = true;

      // Request the list of cached files
      activity.audioCacheService.requestLoad("Audio63648_cache.dat");

      Audio63648.isAutoResumeEnabled();

  }

  @Override
  public void onServiceDisconnected(ComponentName arg0) {
      // Saved cache state is dropped here, and nothing is loaded again until the next
      // onServiceConnected.
      activity.cacheBound = false;

      // Clear saved audio cache state
      Audio63648.clearPlaylistTask(activity);

      Audio63648.isAutoResumeEnabled();

  }

}
