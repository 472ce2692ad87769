/*
 * Walks the activity's playlist in the background and brings each tracked cache entry in line with
 * the cache settings and the current playback. It returns a Boolean saying whether any entry
 * changed, and onPostExecute refreshes the list adapter only when that is true and the task was
 * not cancelled. The audio field has no constructor and must be assigned before execute, since
 * doInBackground dereferences it.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task to inspect the current cache contents, clear the auto-cache flag of
 * cached items that are not in any favorites list, and update the cache state
 * of the playing item.
 */
final class CacheUpdateTask extends AsyncTask {

	/** Reference to parent activity. */
	Audio63649 audio;

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected final void onCancelled() {
		return;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute( final Object result ) {
		// The result is the Boolean built by doInBackground.
		final Boolean changed =
				( Boolean ) result;
		if ( ( !isCancelled() ) && ( changed.booleanValue() ) ) {
			final BaseAdapter adapter =
					( BaseAdapter ) audio.getListAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected final Object doInBackground( final Object[] params ) {
		boolean changed = false;
		// With no playlist or no cache service, nothing is touched and false is returned.
		if ( ( audio.playlist != null ) && ( audio.cacheService != null ) ) {
			final boolean autoCache =
					CacheSettings.isCacheEnabled();
			final boolean autoPurge =
					CacheSettings.isPrefetchEnabled();
			if ( audio.audioService != null ) {
				// isPlaying here means the service holds the same playlist, not that audio is
				// sounding; otherwise currentTrack is AudioItem.empty().
				final boolean isPlaying =
						audio.playlist.isSamePlaylist( audio.audioService.getPlaylist() );
				final AudioItem currentTrack =
						( isPlaying ) ? audio.audioService.getCurrentItem() : AudioItem.empty();
				int cnt =
						audio.playlist.size();
				// isCancelled is checked on every pass, so a cancel stops the walk early.
				for ( int i = 0; ( ( i < cnt ) && ( !isCancelled() ) ); i++ ) {
					final AudioItem track =
							audio.playlist.getItem( i );
					if ( track != null ) {
						final String path =
								track.getUri();
						final boolean isActiveItem =
								track.isSameAs( currentTrack );
						if ( audio.cacheService.isTracked( path ) ) {
							final CacheItem item =
									audio.cacheService.getItem( path );
							// A downloaded entry is unreferenced unless auto-cache is on and
							// isCached holds; with auto-cache off, every downloaded entry loses
							// its flag.
							final boolean unreferenced =
									( ( item.isDownloaded() ) && ( !( autoCache && audio.isCached( path ) ) ) );
							if ( unreferenced ) {
								audio.cacheService.setDownloaded( path, false );
								changed = true;
							}
							final CacheState state =
									item.getState();
							// Queued entries start downloading only when prefetch is on and the
							// track is cacheable and not a live stream; otherwise playing or
							// streaming entries that are not the active track are reset to
							// STOPPED.
							if ( ( autoPurge ) && ( state == CacheState.QUEUED ) ) {
								if ( ( track.isCacheable() ) && ( !track.getType().isLiveStream() ) ) {
									audio.cacheService.startDownload( track.getUri(), false, false );
								}
							} else if ( ( state == CacheState.PLAYING ) || ( state == CacheState.STREAMING ) ) {
								if ( ( !isPlaying ) || ( !isActiveItem ) ) {
									audio.cacheService.setStatus( path, CacheState.STOPPED );
									changed = true;
								}
							}
						}
						// The active track's state follows the service, even when its path is not
						// yet tracked: STREAMING, PLAYING or PAUSED; any other service state
						// leaves it as is.
						if ( ( isPlaying ) && ( isActiveItem ) ) {
							if ( audio.audioService.isPlaying() ) {
								if ( audio.audioService.isStreaming() ) {
									audio.cacheService.setStatus( path, CacheState.STREAMING );
									changed = true;
								} else {
									audio.cacheService.setStatus( path, CacheState.PLAYING );
									changed = true;
								}
							} else if ( audio.audioService.isPaused() ) {
								audio.cacheService.setStatus( path, CacheState.PAUSED );
								changed = true;
							}
						}
					}
				}
			} else {
				// Without an audio service, only downloaded flags are cleared and no playback
				// state is set.
				int cnt =
						audio.playlist.size();
				for ( int i = 0; ( ( i < cnt ) && ( !isCancelled() ) ); i++ ) {
					final AudioItem track =
							audio.playlist.getItem( i );
					if ( track != null ) {
						final String path =
								track.getUri();
						if ( audio.cacheService.isTracked( path ) ) {
							final CacheItem item =
									audio.cacheService.getItem( path );
							final boolean unreferenced =
									( ( item.isDownloaded() ) && ( !( autoCache && audio.isCached( path ) ) ) );
							if ( unreferenced ) {
								audio.cacheService.setDownloaded( path, false );
								changed = true;
							}
						}
					}
				}
			}
		}
		return new Boolean( changed );
	}

}
