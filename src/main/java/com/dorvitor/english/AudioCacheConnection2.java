/*
 * Wires an Audio63483 screen to the cache service, storing the service and a bound flag on connect
 * and clearing the flag and the playlist task on disconnect.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection2 implements ServiceConnection {
   final Audio63483 audio;

   AudioCacheConnection2(Audio63483 audio) {
      this.audio = audio;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder wrapping an AudioCacheService; otherwise either cast
      // throws ClassCastException.
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.audio.cacheServiceBound = true;
      this.audio.audioCacheService.requestLoad("Audio63483_cache.dat");
   }

   public final void onServiceDisconnected(ComponentName className) {
      // cacheServiceBound is cleared before the playlist task is dropped.
      this.audio.cacheServiceBound = false;
      this.audio.playlistTask = null;
   }
}
