package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8
        implements ServiceConnection
{

    CacheServiceConnection8(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // audioCacheServiceBound is set before the load request, which reads the cache state from
        // the file named below.
        playbackActivityV2.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        playbackActivityV2.audioCacheServiceBound = true;
        playbackActivityV2.cacheService.requestLoad("Audio63624_cache.dat");
        Audio63624.isFirstLaunch();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Undoes what onServiceConnected set: audioCacheServiceBound and the screen's cache state.
        playbackActivityV2.audioCacheServiceBound = false;
        playbackActivityV2.expandTask = null;
        Audio63624.isFirstLaunch();
    }

    final Audio63624 playbackActivityV2;
}
