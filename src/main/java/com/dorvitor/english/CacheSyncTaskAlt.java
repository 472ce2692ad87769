/*
 * Same reconciliation as for Audio63487, here for Audio63488 and its isCached check. Each tracked
 * item's downloaded flag is verified. While the playback service is bound, queued items are
 * prefetched, other items' playing or streaming marks are stopped and the current item takes the
 * service's state. A true result makes onPostExecute refresh the list adapter unless the task was
 * cancelled.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskAlt extends AsyncTask {

    @Override
  protected final Object doInBackground(Object args[]) {
        boolean updated = false;
        // Returns false at once when there is no playlist or no cache service.
        if (activity.playlist == null || activity.audioCacheService == null) {
			return new Boolean(updated);
		}
        boolean autoDelete = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isPrefetchEnabled();
        if (activity.audioService != null) {
        	boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // When the service holds another playlist, isCurrent is never acted on, because every
            // use of it also requires isSamePlaylist.
            AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();
            int i = 0;
            while (i < count && !isCancelled()) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                	String key = item.getUri();
                	boolean isCurrent = item.isSameAs(currentItem);
					if (activity.audioCacheService.isTracked(key)) {
                    	CacheItem cacheItem = activity.audioCacheService.getItem(key);
                	    // By De Morgan this reads: downloaded and (cache disabled or file not
                	    // cached). That is the same test as the branch without a service below.
                	    if (!(!cacheItem.isDownloaded() || autoDelete && activity.isCached(key))) {
                	    	activity.audioCacheService.setDownloaded(key, false);
                	    	updated = true;
                	    }
                	    CacheState state = cacheItem.getState();
                	    // The branches are inverted. This first block covers everything except a
                	    // queued item with prefetch on, and in it only a playing or streaming item
                	    // that is not current is set to STOPPED.
                	    if (!autoDownload || state != CacheState.QUEUED) {
                    	    if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
        	                    if (!isSamePlaylist || !isCurrent) {
        	                    	activity.audioCacheService.setStatus(key, CacheState.STOPPED);
        	                    	updated = true;
    	                	    }
                	    	}
                	    } else if (!item.isCacheable() || item.getType().isLiveStream()) {
                	    } else {
                    	    // A queued item is downloaded only when it is cacheable and not a live
                    	    // stream; otherwise nothing is done with it here.
                    	    activity.audioCacheService.startDownload(item.getUri(), false, false);
                	    }
            	    }
                    // This check sits outside the isTracked test, so the current item is marked
                    // even if it is untracked.
                    if (isSamePlaylist && isCurrent) {
                    	if (activity.audioService.isPlaying()) {
                    		if (activity.audioService.isStreaming()) {
            	    	    	activity.audioCacheService.setStatus(key, CacheState.STREAMING);
            	                updated = true;
                    		} else {
            	    	    	activity.audioCacheService.setStatus(key, CacheState.PLAYING);
            	                updated = true;
                    		}
                    	} else if (activity.audioService.isPaused()) {
            	    		activity.audioCacheService.setStatus(key, CacheState.PAUSED);
            	            updated = true;
                    	}
                    }
                }
            	i++;
            }
        } else {
        	int count = activity.playlist.size();
        	int i = 0;
            // Without a playback service only the downloaded flags are checked.
            while (i < count && !isCancelled()) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                	String key = item.getUri();
					if (activity.audioCacheService.isTracked(key)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(key);
                	    if (cacheItem.isDownloaded() && (!autoDelete || !activity.isCached(key))) {
                	    	activity.audioCacheService.setDownloaded(key, false);
                	    	updated = true;
                	    }
            	    }
                }
            	i++;
            }
        }
        return new Boolean(updated);
    }

    @Override
  protected final void onCancelled() {
    }

    @Override
  protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean)obj;
        // The adapter is not refreshed when nothing changed or the task was cancelled.
        if (!isCancelled() && boolean1.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * The caller must set this before execute(); no constructor assigns it.
	 */
	Audio63488 activity;
}
