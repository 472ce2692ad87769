package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Used when binding to the {@link AudioCacheService} from the tracks list
 * screen.
 */
final class CacheServiceConnection5 implements ServiceConnection {

   final Audio63503 activity;

   /**
    * Creates a new {@link CacheServiceConnection5} instance.
    *
    * @param audioActivity The list activity instance.
    */
   CacheServiceConnection5(final Audio63503 audioActivity) {
      activity = audioActivity;
   }

   @Override
   public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
      final ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      activity.audioCacheService = (AudioCacheService) serviceBinder.getService();
      activity.cacheBound = true;

      // Each screen loads its own cache file. Audio63504 uses "Audio63504_cache.dat", so the two
      // lists keep separate cache state.
      activity.audioCacheService.requestLoad("Audio63503_cache.dat");

   }

   @Override
   public void onServiceDisconnected(final ComponentName componentName) {
      // The flag drops and cached state is cleared, but the old audioCacheService reference is
      // kept.
      activity.cacheBound = false;

      activity.clearCacheState();
   }
}
