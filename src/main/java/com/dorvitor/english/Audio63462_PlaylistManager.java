package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Background service that loads, expands and saves the current playlist,
 * keeps it in a class-level reference and broadcasts the result of each
 * operation.</p>
 */
public class Audio63462_PlaylistManager
		extends IntentService
{
	/**
	 * Status of the playlist manager service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A playlist save / load preparation object
	 */
	private volatile PlaylistStore fileStore;

	/**
	 * A playlist expansion preparation object
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * <p>Class-level reference to the currently loaded or expanded playlist.</p>
	 */
	private static Playlist currentPlaylist;

	/**
	 * Is this service being terminated due to an explicit user request to cancel?
	 */
	private volatile boolean cancelled;

	/**
	 * Default constructor
	 */
	public Audio63462_PlaylistManager()
	{
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Audio63462_PlaylistManager");
	}
	//-------------------------------------
	// Service overrides
	//-------------------------------------

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the file store task if required
		if (status != PlaylistStatus.SAVING)
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
				fileStore.state = TaskState.CANCELLED;
		// Cancel the expansion task if required
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		// While status is SAVING the file store is not marked cancelled on destroy; only a load or
		// an expansion that is pending or running is cancelled here.
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			//-----------------------------------------
			// Process a request to load a playlist
			//-----------------------------------------
			if ("com.dorvitor.english.Audio63462.PlaylistManager.action.LOAD".equals(action))
			{
				// Status is committed before any work, so isLoadingOrExpanding() callers see LOADING
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// Default 86400000 ms is 24 × 60 × 60 × 1000, one day; a value of 0 or less turns
				// the age limit off.
				long maxAge = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename gives ERROR_LOADING; the FILENAME extra is then added
				// only when it is not null.
				if (filename != null && !"".equals(filename))
				{
					// Try to load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Unless loading was cancelled, report the result
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// Playlist has loaded
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast as loaded
								Intent loaded = new Intent();
								// The playlist is not put in the intent; receivers fetch it with
								// getPlaylist(), which is assigned before the broadcast goes out.
								loaded.setAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Put the new playlist into static memory
								currentPlaylist = playlist;
								loaded.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loaded);
							}
						} else
						{
							// Broadcast as not loaded
							Intent loaded = new Intent();
							loaded.setAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							loaded.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
							loaded.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
					} else
					{
						// Reached when the cancel flag is set or the store or builder reports
						// itself cancelled, whatever load returned.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			//-----------------------------------------
			// Process a request to expand a playlist
			//-----------------------------------------
			else if ("com.dorvitor.english.Audio63462.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Use the playlist kept in static memory
				Playlist workingPlaylist = currentPlaylist;
				if (workingPlaylist != null)
				{
					// Taken before building, so both error broadcasts below name the source
					// playlist even when expansion yields nothing.
					String playlistId = workingPlaylist.getId();
					Playlist playlist = null;
					// All four resource ids must be supplied; the default 0 names no resource and
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test when the flag is set; savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// The filename is only used when saveAfterExpanding is true
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.getId());
						return;
					}
					else if (workingPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so onStartCommand can cancel it from the main thread
							// while the worker is building.
							expander = new PlaylistBuilder(workingPlaylist.getId(), workingPlaylist.getName());
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] artists = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = expander
										.setDescription(workingPlaylist.getDescription())
										.addTracks(files, titles, artists, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled build is
					// reported as CANCELLED_EXPANDING even if it returned a playlist.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else
					{
						// EXPANDED is set and broadcast before any save, so listeners see EXPANDED
						// first, then SAVED or ERROR.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							// Broadcast as expanded
							Intent expanded = new Intent();
							// The expanded playlist replaces the current one before sending, so
							// getPlaylist() in a receiver returns it.
							expanded.setAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Put the new playlist into static memory
							currentPlaylist = playlist;
							expanded.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(expanded);
						}
						// Save if requested
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				} else
				{
					// Nothing to expand: a LOAD or setPlaylist() must have set the current
					// playlist first; no filename or id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			//-----------------------------------------
			// Process a request to save the playlist
			//-----------------------------------------
			else if ("com.dorvitor.english.Audio63462.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the current playlist; a null playlist or a missing filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Use the playlist kept in static memory
				Playlist workingPlaylist = currentPlaylist;
				String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				savePlaylist(workingPlaylist, filename);
			}
			//--------------------------------------------------------
			// Cancel requests are handled in onStartCommand
			//--------------------------------------------------------
			else if ("com.dorvitor.english.Audio63462.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent handles one intent at a time
		// on the worker, so a cancel handled here reaches a request already running instead of
		// waiting behind it.
		if (intent != null && "com.dorvitor.english.Audio63462.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// The flag and both task fields are volatile, so the worker sees these writes.
			cancelled = true;
			// Cancel the file store task if required
			if (fileStore != null)
				fileStore.state = TaskState.CANCELLED;
			// Cancel the expansion task if required
			if (expander != null)
				expander.cancel();
			// Flags are set before stopSelf(), so the running request can see them as the service
			// stops.
			stopSelf();
		}
		// The CANCEL intent is still queued by super and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	//-------------------------------------
	// Instance methods
	//-------------------------------------
	/**
	 * Loads the previously saved playlist from local storage if its age is 
	 * within the limit set by the passed MAX_AGE_MILLISECS optional 
	 * parameter. Defaults to 86400 * 1000 milliseconds (i.e. 24 
	 * hours)
	 * 
	 * @param filename The file to load the playlist from
	 * @param maxAge The maximum age in milliseconds; 0 or less for no limit
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Initialise return parameter
		Playlist playlist = null;
		// Each load replaces the field, so a cancel only reaches the most recent store.
		fileStore = new PlaylistStore();
		if (fileStore != null)
		{
			try
			{
				// Get the time now
				long timeNow = System.currentTimeMillis();
				// timeNow is taken before reading, so time spent loading does not add to the age.
				fileStore.load(this, filename);
				// If the specified playlist was read without being cancelled or failing...
				if (!fileStore.isCancelled() && !fileStore.isFailed())
				{
					// Find its age
					long age = timeNow - fileStore.timestamp;
					// ... within the specified range
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						// Only a fresh playlist is parsed. With maxAge 86400000 and a file saved
						// 90000000 ms ago, age exceeds the limit and the result is STALE and null.
						// A negative age, meaning a future timestamp, also counts as stale unless
						// maxAge <= 0.
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					// ...beyond the maximum age allowed
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (fileStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it must be caught first to give
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when not found, stale, failed, cancelled or on I/O error; status tells which.
		return playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException sets ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean filenamePresent = (filename != null && !"".equals(filename));
		if (playlist == null || !filenamePresent)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			// Set up the saver
			fileStore = new PlaylistStore(playlist);
			if (fileStore == null)
				return;
			try
			{
				// Save
				fileStore.save(this, filename);
				// SAVED is set only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				// Broadcast as saved
				Intent saved = new Intent();
				saved.setAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				// Put the extras
				saved.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// Reached only after an IOException, since success returns above.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves the status indicated via the passed
	 * <code><em>status</em></code> parameter to local 
	 * storage
	 * 
	 * @param status The status to be saved
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Set the fetch status
		this.status = status;
		// Edit the shared preferences
		SharedPreferences sp = getSharedPreferences("com.dorvitor.english.Audio63462.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on the worker, so the status is stored before any
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first. FILENAME and
	 * PLAYLIST_ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast the error
		Intent error = new Intent();
		error.setAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Put the status extra
		error.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		// Add any filename 
		if (filename != null)
			error.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		// Add any playlist id 
		if (playlistId != null)
			error.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}
	//-------------------------------------
	// Static methods
	//-------------------------------------
	/**
	 * <p>Determines whether the service is expanding a playlist.</p>
	 * 
	 * @param context The calling Activity's {@link ContextWrapper}
	 * @return true if the saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Determines whether the service is loading or expanding a playlist.</p>
	 * 
	 * @param context The calling Activity's {@link ContextWrapper}
	 * @return true if the saved status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus fetchStatus = readStatus(context);
		return fetchStatus == PlaylistStatus.LOADING || fetchStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Determines whether the service is saving or expanding the playlist.</p>
	 * 
	 * @param context The calling Activity's {@link ContextWrapper}
	 * @return true if the saved status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus fetchStatus = readStatus(context);
		// Also true during EXPANDING, since an EXPAND request can end in a save.
		return fetchStatus == PlaylistStatus.SAVING || fetchStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Provides the status saved in local storage.</p>
	 * 
	 * @param context The calling Activity's {@link ContextWrapper}
	 * @return The status, if present, otherwise UNKNOWN
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		// The stored status outlives the service, so UNKNOWN is returned only before the first
		// setStatus.
		PlaylistStatus fetchStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.dorvitor.english.Audio63462.PlaylistManager", MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		if (sp != null && sp.contains("STATUS"))
			fetchStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return fetchStatus;
	}
	/**
	 * Provides access to the currently loaded playlist
	 * 
	 * @return The playlist, if present, otherwise null
	 */
	static Playlist getPlaylist()
	{
		// Static, so the playlist is shared by the whole process and outlives each service
		// instance.
		return currentPlaylist;
	}
	/**
	 * Sets the currently loaded playlist to the specified playlist argument
	 * 
	 * @param playlist The playlist to be set
	 */
	static void setPlaylist(Playlist playlist)
	{
		// Lets callers set the playlist that EXPAND and SAVE requests work on.
		Audio63462_PlaylistManager.currentPlaylist = playlist;
	}
}
