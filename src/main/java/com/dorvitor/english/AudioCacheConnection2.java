package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the cache service and immediately asks it to load this activity's cache file.
 */
final class AudioCacheConnection2 implements ServiceConnection {
   final Audio63483 audio;

   AudioCacheConnection2(Audio63483 audio) {
      this.audio = audio;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.audio.dialogShown = true;
      this.audio.audioCacheService.requestLoad("Audio63483_cache.dat");
      Audio63483.access$4600();
   }

   public final void onServiceDisconnected(ComponentName className) {
      // dialogShown is cleared before access$7400 runs.
      this.audio.dialogShown = false;
      Audio63483.access$7400(this.audio);
      Audio63483.access$4600();
   }
}
