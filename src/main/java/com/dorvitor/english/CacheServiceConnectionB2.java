package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionB2 implements ServiceConnection {
  final Audio63639 activity;

  CacheServiceConnectionB2(Audio63639 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
    // cacheBound is true only between connect and disconnect.
    activity.cacheBound = true;
    // Asks for the cache state file to be loaded
    activity.audioCacheService.requestLoad("Audio63639_cache.dat");
    activity.isAutoResumeEnabled();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Cleared before playlistLoader is dropped.
    activity.cacheBound = false;
    activity.playlistLoader = null;
    activity.isAutoResumeEnabled();
  }
}
