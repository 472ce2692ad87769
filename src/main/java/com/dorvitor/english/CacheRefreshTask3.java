/*
 * Runs in the background to bring each playlist item's cache record in line with the player
 * service and the on-disk cache. Back on the UI thread, it refreshes the list adapter when
 * anything changed. The playlist, cache service and audio service are all read through the screen
 * held in playbackActivity. That field is not set by the constructor, so it must be assigned
 * before the task executes. Cancellation is checked before each item and again before the refresh.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask
{

    CacheRefreshTask3()
    {
    }

    // Syncs the cache state of every playlist item with the player; returns whether anything changed.
    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean changed;
        // With no playlist or no cache service there is nothing to sync, so the result is false.
        if(playbackActivity.playlist != null && playbackActivity.audioCacheService != null)
        {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();
            if(playbackActivity.audioService != null)
            {
                // The service's current item is used only when it plays this same playlist;
                // otherwise AudioItem.empty() is what items are compared against.
                boolean playingThisPlaylist = playbackActivity.playlist.isSamePlaylist(playbackActivity.audioService.getPlaylist());
                AudioItem currentItem = playingThisPlaylist ? playbackActivity.audioService.getCurrentItem() : AudioItem.empty();
                int count = playbackActivity.playlist.size();
                changed = false;
                int index = 0;
                while(index < count && !isCancelled()) 
                {
                    AudioItem item = playbackActivity.playlist.getItem(index);
                    if(item != null)
                    {
                        String id = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if(playbackActivity.audioCacheService.isTracked(id))
                        {
                            CacheItem cacheItem = playbackActivity.audioCacheService.getItem(id);
                            // A record marked downloaded is cleared when caching is off or the
                            // file is no longer cached, e.g. turning caching off flips every
                            // downloaded record to not downloaded on the next run.
                            if(cacheItem.isDownloaded() && (!cacheEnabled || !playbackActivity.isTrackCached(id)))
                            {
                                playbackActivity.audioCacheService.setDownloaded(id, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Queued items start downloading only with prefetch on, and only if
                            // cacheable and not a live stream; starting a download does not set
                            // changed. With prefetch off, queued items are left alone. A PLAYING
                            // or STREAMING record that isn't the service's current track is reset
                            // to STOPPED.
                            if(prefetchEnabled && state == CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.getType().isLiveStream())
                                    playbackActivity.audioCacheService.startDownload(item.getUri(), false, false);
                            } else
                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                            {
                                playbackActivity.audioCacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the live player: STREAMING or PLAYING
                        // while playing, PAUSED when paused. changed is set even if the status was
                        // already the same, so the list redraws on every run while a track plays.
                        if(playingThisPlaylist && isCurrent)
                            if(playbackActivity.audioService.isPlaying())
                            {
                                if(playbackActivity.audioService.isStreaming())
                                {
                                    playbackActivity.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    playbackActivity.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(playbackActivity.audioService.isPaused())
                            {
                                playbackActivity.audioCacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                    }
                    index++;
                }
            } else
            {
                // Without a player service only the downloaded flags are checked, and play states
                // are left as they are.
                int count = playbackActivity.playlist.size();
                changed = false;
                for(int index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem item = playbackActivity.playlist.getItem(index);
                    if(item != null)
                    {
                        String id = item.getUri();
                        if(playbackActivity.audioCacheService.isTracked(id)
                                && playbackActivity.audioCacheService.getItem(id).isDownloaded()
                                && (!cacheEnabled || !playbackActivity.isTrackCached(id)))
                        {
                            playbackActivity.audioCacheService.setDownloaded(id, false);
                            changed = true;
                        }
                    }
                }

            }
        } else
        {
            if(playbackActivity.playlist != null)
            {
            }
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        boolean changed = ((Boolean)result).booleanValue();
        // A cancelled task skips the refresh even if records changed, and an unchanged run avoids
        // a needless redraw.
        if(!isCancelled() && changed)
        {
            BaseAdapter baseadapter = (BaseAdapter)playbackActivity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Audio63623 playbackActivity;
}
