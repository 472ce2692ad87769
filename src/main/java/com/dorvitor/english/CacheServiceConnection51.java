package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the cache service and asks it to load the named cache file.
 */
final class CacheServiceConnection51
  implements ServiceConnection
{
  final Audio63481 activity;

  CacheServiceConnection51(Audio63481 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.activity.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    // cacheServiceBound is raised before requestLoad and lowered again on disconnect.
    this.activity.cacheServiceBound = true;
    this.activity.cacheService.requestLoad("Audio63481_cache.dat");
  }

  /**
   * cacheService itself is not cleared here. Only the flag changes and the playlist loader is dropped.
   */
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.activity.cacheServiceBound = false;
    this.activity.playlistLoader = null;
  }
}
