/*
 * Binds the activity to the cache service: on connect it stores the service, sets
 * cacheServiceConnected and asks for "Audio63486_cache.dat" to be loaded; on disconnect it resets
 * the flag and pendingTask.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63486CacheConnection implements ServiceConnection {
   final Audio63486 activity;
   Audio63486CacheConnection(Audio63486 theActivity) { activity = theActivity; }

   @Override
   public void onServiceConnected(ComponentName name, IBinder pService) {
       activity.cacheService = (AudioCacheService) ((ServiceBinder)pService).getService();
       // cacheServiceConnected is true only while the cache service is connected.
       activity.cacheServiceConnected = true;
       // The call goes through activity.cacheService, so it must follow the assignment above.
       activity.cacheService.requestLoad("Audio63486_cache.dat");
   }
   
   @Override
   public void onServiceDisconnected(ComponentName name) {
       activity.cacheServiceConnected = false;
       // cacheService itself keeps its last value; only the flag and pendingTask are reset.
       activity.pendingTask = null; 
   }
}
