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
  final AudioPlaybackActivityAlt activity;

  CacheServiceConnection51(AudioPlaybackActivityAlt paramAudioPlaybackActivityAlt)
  {
    this.activity = paramAudioPlaybackActivityAlt;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.activity.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    // pendingFlag is raised before requestLoad and lowered again on disconnect.
    this.activity.pendingFlag = true;
    this.activity.cacheService.requestLoad("Audio63481_cache.dat");
    AudioPlaybackActivityAlt localAudioPlaybackActivityAlt1 = this.activity;
    AudioPlaybackActivityAlt.access$4600();
  }

  /**
   * cacheService itself is not cleared here. Only the flag changes and access$7400 runs.
   */
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.activity.pendingFlag = false;
    AudioPlaybackActivityAlt.access$7400(this.activity);
    AudioPlaybackActivityAlt localAudioPlaybackActivityAlt1 = this.activity;
    AudioPlaybackActivityAlt.access$4600();
  }
}
