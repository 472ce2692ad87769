/*
 * Wires an Audio63484 screen to the cache service: on connect it stores the service, sets
 * cacheBoundFlag and requests that screen's cache file; on disconnect it drops both.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class StreamCacheConnection implements ServiceConnection {
   final Audio63484 audio;

   StreamCacheConnection(Audio63484 audio) {
      this.audio = audio;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
      // Both casts throw ClassCastException unless the binder is a ServiceBinder holding an
      // AudioCacheService.
      this.audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.audio.cacheBoundFlag = true;
      this.audio.cacheService.requestLoad("Audio63484_cache.dat");
   }

   public final void onServiceDisconnected(ComponentName className) {
      // cacheBoundFlag is cleared before the service is dropped.
      this.audio.cacheBoundFlag = false;
      this.audio.cacheService = null;
   }
}
