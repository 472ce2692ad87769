/*
 * Handles playlist requests on a background worker. LOAD reads a JSON playlist file and accepts it
 * only if it is not too old. EXPAND rebuilds the in-memory playlist from four string-array
 * resources. SAVE writes the in-memory playlist to a file. Progress is kept as a PlaylistStatus in
 * a field and in private shared preferences, which the static helpers read from any context.
 * Outcomes are sent as broadcasts, and the error broadcasts report whichever status was set last.
 * A static field holds the current playlist across instances: LOAD and EXPAND write it, and EXPAND
 * and SAVE read it.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents reach onHandleIntent one at a time on one worker thread, while onStartCommand
 * runs on the main thread; the volatile fields are shared between the two.
 */
public class Audio63493_PlaylistManager extends IntentService 
{
	/**
	 * The in-memory copy of the status setStatus last stored; broadcasts use this copy, not the
	 * preference value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Raised by CANCEL and never reset in this instance, so any later LOAD or EXPAND it handles
	 * ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static without volatile: all instances in the process share this playlist, and LOAD and
	 * EXPAND overwrite it on the worker thread.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * A field rather than a local so that onStartCommand and onDestroy can reach the running load
	 * and cancel it.
	 */
	private volatile PlaylistStore fileStore = null;
	private volatile PlaylistBuilder expander = null;

	public Audio63493_PlaylistManager() 
	{
		super("Audio63493_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Gives back the stored playlist only when its timestamp lies within maxAgeMilliseconds of a
	 * time read before loading, and null otherwise, with the cause in status. A cancelled store
	 * that did not fail sets no status here, leaving LOADING.
	 */
	private Playlist loadPlaylist(String jsonPlaylistFilename, long maxAgeMilliseconds)
	{
		Playlist p = null;
		fileStore = new PlaylistStore();
		if (fileStore != null)
		{
			try
			{
				// Read before the load so that time spent reading is not added to the age.
				long currentTimeMilliseconds = System.currentTimeMillis();
				fileStore.load(this, jsonPlaylistFilename);
				if (!fileStore.isCancelled() && !fileStore.isFailed())
				{
					// Example: with the default maximum of 86400000 ms, a file stamped 7200000 ms
					// ago is FRESH and one stamped 100000000 ms ago is STALE. A timestamp in the
					// future yields a negative age and counts as STALE unless the maximum is
					// non-positive.
					long ageMilliseconds = currentTimeMilliseconds - fileStore.timestamp;
					// A non-positive max age accepts a playlist of any age
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
					{
						p = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status; any other read error becomes ERROR_LOADING
				// below.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;		
	}
	
	/**
	 * Saves through a new PlaylistStore and announces PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException each drop through to ERROR_SAVING plus
	 * an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String jsonPlaylistFilename)
	{
		if (playlist != null && jsonPlaylistFilename != null && !"".equals(jsonPlaylistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistStore(playlist);
			if (fileStore == null)
			{
				return;
			}
			try
			{
				fileStore.save(this, jsonPlaylistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.dorvitor.english.Audio63493.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", jsonPlaylistFilename);
				sendBroadcast(savedIntent);
				// The early return stops a successful save from reaching the error lines below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(jsonPlaylistFilename, null);
	}
	
	/**
	 * commit writes the preferences before returning, so any later static status check sees this
	 * value.
	 */
	private void setStatus(PlaylistStatus currentStatus)
	{
		status = currentStatus;
		SharedPreferences pref = getSharedPreferences("com.dorvitor.english.Audio63493.PlaylistManager", MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null)
			{
				ed.putString("STATUS", currentStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so the error status has to be set before this
	 * call; the filename and id extras appear only when non-null.
	 */
	private void broadcastError(String jsonPlaylistFilename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dorvitor.english.Audio63493.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (jsonPlaylistFilename != null)
		{
			errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", jsonPlaylistFilename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored anything; a stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences("com.dorvitor.english.Audio63493.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
		{
			String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}
		return currentStatus;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// A save under way is allowed to complete, whereas a pending or running load is marked
		// cancelled; the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
			{
				fileStore.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Picks a branch by action string; a null intent or an unknown action falls through with no
	 * effect.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dorvitor.english.Audio63493.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				String jsonPlaylistFilename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age is 86400000 ms, that is 24 hours.
				long maxAgeMilliseconds = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				if (jsonPlaylistFilename != null && !"".equals(jsonPlaylistFilename))
				{
					Playlist p = loadPlaylist(jsonPlaylistFilename, maxAgeMilliseconds);
					
					// Cancellation is checked first, so a playlist read successfully is dropped
					// here and currentPlaylist is left unchanged.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(jsonPlaylistFilename, null);
					}
					else if (p != null)
					{
						if (p != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.dorvitor.english.Audio63493.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Status remains FRESH from loadPlaylist; nothing marks the playlist
							// as loaded beyond this broadcast.
							currentPlaylist = p;
							loadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", jsonPlaylistFilename);							
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.dorvitor.english.Audio63493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", jsonPlaylistFilename);							
						sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(jsonPlaylistFilename, null);
				}
			} 
			else if ("com.dorvitor.english.Audio63493.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Uses the playlist from the last LOAD or setCurrentPlaylist; if none exists the
				// job ends as ERROR_EXPANDING and the broadcast has no id.
				Playlist p = currentPlaylist;
				
				if (p != null)
				{
					// Saved up front so that every error broadcast below can name the playlist.
					String playlistId = p.getId();
					Playlist expandedPlaylist = null;
					Resources res = null;

					// An absent extra gives 0, which names no resource, so getStringArray below
					// throws Resources.NotFoundException unless all four ids are sent.
					int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String jsonPlaylistFilename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false; with the
					// flag set, savePlaylist then rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(jsonPlaylistFilename) == false && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.getId());
						return;
					}
					else if (p != null)
					{
						res = getResources();
						
						if (res != null)
						{
							expander = new PlaylistBuilder(p.getId(), p.getName());
							
							if (expander != null)
							{
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Of the current playlist, only its id, name and description are
								// carried over; the tracks come from the four resource arrays.
								PlaylistBuilder builder = 
									expander.setDescription(p.getDescription())
									.addTracks(filenames, titles, descriptions, trackTypes);
								
								expandedPlaylist = builder.build();
							}
						}
					}
					
					// A cancel that lands while the build runs throws its result away.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.dorvitor.english.Audio63493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							loadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());							
							sendBroadcast(loadedIntent);
						}
						
						// Runs after the EXPANDED broadcast, so the status finishes as SAVED or
						// ERROR_SAVING instead of EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, jsonPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
								setStatus(PlaylistStatus.ERROR_EXPANDING);

								broadcastError(null, null);
				}
			} 
			else if ("com.dorvitor.english.Audio63493.PlaylistManager.action.SAVE".equals(action)) 
			{
				// savePlaylist repeats SAVING only for valid inputs; a missing playlist or
				// filename goes directly to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist p = currentPlaylist;
				String jsonPlaylistFilename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				savePlaylist(p, jsonPlaylistFilename);
			} 
			else if ("com.dorvitor.english.Audio63493.PlaylistManager.action.CANCEL".equals(action)) 
			{
			}
		}
	}
	
	/**
	 * Receives each request before it is queued, so CANCEL acts while a job is still running in
	 * onHandleIntent. The intent still goes on to super and later reaches the empty CANCEL branch
	 * of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.dorvitor.english.Audio63493.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;
				if (fileStore != null)
				{
					// The LOAD branch and loadPlaylist observe this through isCancelled.
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}

}
