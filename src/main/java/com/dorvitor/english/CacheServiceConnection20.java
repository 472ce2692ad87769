/*
 * Holds the player's link to the cache service. On connect it stores the service, marks it bound
 * and asks it to load a named cache file. On disconnect it clears both fields and binds again.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection20 implements ServiceConnection {

  final Audio63655 player;

  CacheServiceConnection20(Audio63655 player) {
    this.player = player;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    player.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    player.cacheServiceBound = true;
    player.cacheService.requestLoad("Audio63655_cache.dat");
    Audio63655.isAutoResumeEnabled();
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
    // The fields are cleared before rebinding, so the player holds no cache service until the next
    // connect.
    player.cacheServiceBound = false;
    player.cacheService = null;
    player.bindCacheService();
    Audio63655.isAutoResumeEnabled();
  }

}
