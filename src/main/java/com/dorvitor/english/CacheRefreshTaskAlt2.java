/*
 * Runs as an AsyncTask that walks Audio63679's playlist item by item and brings each item's cache
 * record in line with the playback service. doInBackground reads the playlist, the cache service
 * and the playback service off the UI thread and returns whether any record was written.
 * onPostExecute uses that result on the UI thread to refresh the list adapter. Checking
 * isCancelled on every item lets a cancelled run stop part way and skip the refresh.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Synchronizes the cache state with what is seen in the playlist.
 *
 */
final class CacheRefreshTaskAlt2 extends AsyncTask
{
	/**
	 * Activity whose playlist, cacheService, playerService and list adapter are used; it is never
	 * set in this class, so the caller must assign it before starting the task.
	 */
	Audio63679 playerActivity;

	@Override
	protected Object doInBackground(Object... params)
		{
		// Only setDownloaded and setStatus calls make this true; a startDownload call does not.
		boolean updated = false;

		// If either the playlist or the cache service is missing, nothing is checked and false is
		// returned.
		if (this.playerActivity.playlist != null && this.playerActivity.cacheService != null)
			{
			boolean deleteAfterPlay = CacheSettings.isCacheEnabled();
			boolean allowPrecache = CacheSettings.isPrefetchEnabled();

			// Without a playback service, the else branch only clears downloaded flags, and play
			// states stay as they are.
			if (this.playerActivity.playerService != null)
				{
				boolean matchingPlaylist = this.playerActivity.playlist.isSamePlaylist(this.playerActivity.playerService.getPlaylist());
				// If the service plays a different playlist, its current item is not used;
				// AudioItem.empty() is compared instead, and the playing checks also test
				// matchingPlaylist.
				AudioItem activeItemByService = matchingPlaylist ? this.playerActivity.playerService.getCurrentItem() : AudioItem.empty();

				int length = this.playerActivity.playlist.size();

				for (int i = 0; i < length; i++)
					{
					if (this.isCancelled()) break;

					AudioItem item = this.playerActivity.playlist.getItem(i);
					if (item == null) continue;

					String itemId = item.getUri();

					boolean playing = item.isSameAs(activeItemByService);

					// Records are changed here only for tracked items; an untracked item that is
					// currently playing can still receive a status further down.
					if (this.playerActivity.cacheService.isTracked(itemId))
						{
						CacheItem itemSnapshot = this.playerActivity.cacheService.getItem(itemId);

						if (itemSnapshot.isDownloaded())
							{
							// The downloaded flag is cleared if CacheSettings.isCacheEnabled() is
							// false, or if cacheService.isCached returns false for this id; both
							// must be true for it to stay.
							boolean allowDeletion = !deleteAfterPlay || !this.playerActivity.cacheService.isCached(itemId);

							if (allowDeletion)
								{
								this.playerActivity.cacheService.setDownloaded(itemId, false);
								updated = true;
								}
							}

						CacheState state = itemSnapshot.getState();

						// A QUEUED item starts a download only when prefetch is on, the item is
						// cacheable and its type is not a live stream.
						if (allowPrecache && (state == CacheState.QUEUED))
							{
							if (item.isCacheable() && !item.getType().isLiveStream())
								this.playerActivity.cacheService.startDownload(item.getUri(), false, false);
							}
						else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
							{
							// A PLAYING or STREAMING record is set to STOPPED unless this is the
							// service's current item on the matching playlist.
							if (!matchingPlaylist || !playing)
								{
								this.playerActivity.cacheService.setStatus(itemId, CacheState.STOPPED);
								updated = true;
								}
							}
						}

					// The service's current item is marked STREAMING or PLAYING while playing, or
					// PAUSED while paused; in any other state its record is not touched. Because
					// this comes after the stop check, the current item's status is the last one
					// written.
					if (matchingPlaylist && playing)
						{
						if (this.playerActivity.playerService.isPlaying())
							{
							if (this.playerActivity.playerService.isStreaming())
								{
								this.playerActivity.cacheService.setStatus(itemId, CacheState.STREAMING);
								updated = true;
								}
							else
								{
								this.playerActivity.cacheService.setStatus(itemId, CacheState.PLAYING);
								updated = true;
								}
							}
						else if (this.playerActivity.playerService.isPaused())
							{
							this.playerActivity.cacheService.setStatus(itemId, CacheState.PAUSED);
							updated = true;
							}
						}
					}
				}
			else
				{
				// The same downloaded-flag check as the branch above, without prefetching or
				// status changes.
				int length = this.playerActivity.playlist.size();

				for (int i = 0; i < length; i++)
					{
					if (this.isCancelled()) break;

					AudioItem item = this.playerActivity.playlist.getItem(i);
					if (item == null) continue;

					String itemId = item.getUri();

					if (this.playerActivity.cacheService.isTracked(itemId))
						{
						CacheItem itemSnapshot = this.playerActivity.cacheService.getItem(itemId);

						if (itemSnapshot.isDownloaded())
							{
							boolean allowDeletion = !deleteAfterPlay || !this.playerActivity.cacheService.isCached(itemId);

							if (allowDeletion)
								{
								this.playerActivity.cacheService.setDownloaded(itemId, false);
								updated = true;
								}
							}
						}
					}
				}
			}

		// Returned boxed because onPostExecute receives an Object and casts it to Boolean.
		return new Boolean(updated);
		}

	@Override
	protected void onPostExecute(Object result)
		{
		boolean updated = (Boolean)result;

		// The adapter is refreshed only if the task was not cancelled and something changed.
		if (!this.isCancelled())
			{
			if (updated)
				{
				// The list is redrawn from the new cache records; if there is no adapter, nothing
				// is done.
				BaseAdapter adapter = (BaseAdapter)this.playerActivity.getListAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		}

	@Override
	protected void onCancelled()
		{
		// Nothing special to do
		}
	}
