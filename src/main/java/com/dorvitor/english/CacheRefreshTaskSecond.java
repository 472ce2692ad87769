/*
 * Reconciles the audio cache service's per-track records with the activity's playlist and the
 * player off the UI thread, then refreshes the list when something changed. Each non-null item is
 * visited until cancellation. Downloaded flags are cleared unless caching is on and the activity
 * still has the track cached, queued items start downloading when prefetch is on, and stale
 * PLAYING or STREAMING marks become STOPPED. The player's current item then receives its live
 * state. onPostExecute notifies the adapter only for an uncancelled run that returned true.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskSecond extends AsyncTask<Object, Void, Object> {

	/**
	 * Set after construction and read without null checks in doInBackground and onPostExecute, so
	 * the caller must assign it before execute.
	 */
	Audio63646 activity;
	
	// Constructor

    CacheRefreshTaskSecond() {}

    // Task
    
    @Override
    protected Object doInBackground(Object... params) {

        boolean reloadRequired = false;

        // A missing playlist or audio cache service ends the task at once with false, so no list
        // refresh follows.
        if ((activity.playlist == null) || (activity.audioCacheService == null)) {
        	if (activity.playlist != null) {
        	}
        	return new Boolean(reloadRequired);
        }
        
        // Read a single time, so the whole pass uses one value for each setting.
        boolean keepNowPlaying = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isPrefetchEnabled();
        int size = activity.playlist.size();
        
        AudioItem item;
        AudioItem currentItem;
        boolean isCurrentPlaylist;

        if (activity.audioService != null) {
        	// The service's current item is used only if its playlist is the same as the
        	// activity's. Otherwise an empty item is used and isCurrentPlaylist is false, so the
        	// current-item branches never fire.
        	if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
        		currentItem = activity.audioService.getCurrentItem();
        		isCurrentPlaylist = true;
        	} else {
        		currentItem = AudioItem.empty();
        		isCurrentPlaylist = false;
        	}
        	
        	// The loop stops as soon as the task is cancelled; updates made before that point are
        	// kept and counted in reloadRequired.
        	for (int position = 0; (position < size) && !isCancelled(); position++) {
                item = activity.playlist.getItem(position);
                if (item == null) { continue; }

                String key = item.getUri();
                boolean isCurrentItem = item.isSameAs(currentItem);

                if (activity.audioCacheService.isTracked(key)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(key);

                    if (cacheItem.isDownloaded()) {
                        // The downloaded flag survives only if caching is enabled and the activity
                        // still reports the track cached. For example, with caching disabled, each
                        // downloaded item here is reset and a reload is requested.
                        if (keepNowPlaying && activity.isTrackCached(key)) {
                            // Leave it be
                        } else {
                            activity.audioCacheService.setDownloaded(key, false);
                            reloadRequired = true;
                        }
                    }

                    CacheState status = cacheItem.getState();

                    // A queued item is downloaded only with prefetch enabled, a cacheable item and
                    // a type that is not a live stream; this step alone never requests a reload.
                    if (queueEnabled && (status == CacheState.QUEUED)) {
                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                            activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                    } else if ((status == CacheState.PLAYING) ||
                            (status == CacheState.STREAMING)) {
                        // Only the player's current item in this playlist may keep a PLAYING or
                        // STREAMING state; on any other item the state is reset to STOPPED.
                        if (isCurrentPlaylist && isCurrentItem) {
                            // Do nothing
                        } else {
                            activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                            reloadRequired = true;
                        }
                    }
                }

                // Applies even to untracked keys. The player's current item is set to STREAMING or
                // PLAYING while playing, and to PAUSED while paused. Any other player state leaves
                // it untouched here.
                if (isCurrentPlaylist && isCurrentItem) {
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                            reloadRequired = true;
                        } else {
                            activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                            reloadRequired = true;
                        }
                    } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                        reloadRequired = true;
                    }
                }
            }
        } else {
        	// With no player service bound, only downloaded flags are checked; queued, playing and
        	// streaming states are not touched.
        	for (int position = 0; (position < size) && !isCancelled(); position++) {
        		item = activity.playlist.getItem(position);
                if (item == null) {
                	continue;
                }
                
                String key = item.getUri();
                
                if (activity.audioCacheService.isTracked(key)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(key);
                    
                    if (cacheItem.isDownloaded()) {
                        if (keepNowPlaying && activity.isTrackCached(key)) {
                            // Leave it be
                        } else {
                            activity.audioCacheService.setDownloaded(key, false);
                            reloadRequired = true;
                        }
                    }
                }
            }
        }

        // The result is boxed as Object to match the AsyncTask type parameters and is cast back in
        // onPostExecute.
        return new Boolean(reloadRequired);
    }

    @Override
    protected void onCancelled() {}

    @Override
    protected void onPostExecute(Object result) {

        Boolean reload = (Boolean) result;

        // No refresh after cancellation, even if records were changed; the adapter must be a
        // BaseAdapter for this cast to succeed.
        if (!isCancelled() && reload) {
            // Trigger refresh
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
