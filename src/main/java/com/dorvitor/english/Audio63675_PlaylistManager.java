package com.dorvitor.english;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles all Playlist IO on a separate thread, broadcasting events when done.
 * 
 */
public class Audio63675_PlaylistManager extends IntentService {
	/**
	 * The one and only Playlist currently open or loaded, if any.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Tracks the status of load/expand/save operations.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reference to worker object doing actual file work. Have to keep this so we know
	 * if cancelling is needed when we get the ACTION_CANCEL intent.
	 */
	private volatile PlaylistStore storage;
	/**
	 * This is the builder for the EXPAND request in progress. It is kept so onStartCommand() and
	 * onDestroy() can cancel it.
	 */
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;	

	/**
	 * Simply call the base-class constructor with the name for this thread. The
	 * parameter will be used to name the worker thread.
	 */
	public Audio63675_PlaylistManager() {
		super("Audio63675_PlaylistManager");
	}

	/**
	 * Retrieve the last playlist loaded or expanded.
	 * 
	 * @return the Playlist from the most recent load or expand request
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Create and load the Playlist from the local file with the given name. If
	 * the stored data is older than maxAge milliseconds, do not use it. If
	 * the file does not exist, loading was cancelled or an error occurs during
	 * loading, return null.
	 * <p>
	 * This method records the resulting status via updateStatus().
	 * 
	 * @param filename
	 *          the name of the file to open, including its file extension
	 * @param maxAgeMillisecs
	 *          if non-positive, the file is loaded; otherwise, load the file only
	 *          if it is not older than this many milliseconds
	 * @return the Playlist loaded from the storage file, or null if the file does
	 *         not exist or cannot be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;

		// A fresh store is created for each load. Storing it in the field lets a cancel arriving
		// mid-load reach it.
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				// The time is taken before reading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled()) {
					if (!storage.isFailed()) {
						long lastSeen = storage.timestamp;
						long msecs = now - lastSeen;
						// A non-positive limit accepts any age. Otherwise the age must fall in
						// 0..limit. Example: now 90,000,000, timestamp 10,000,000, age 80,000,000,
						// so it is fresh under the 86,400,000 default. A timestamp later than now
						// gives a negative age and is stale.
						if (maxAgeMillisecs <= 0 ||
								(msecs >= 0 && msecs <= maxAgeMillisecs)) {
							pl = storage.getPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
						} else {
							updateStatus(PlaylistStatus.STALE);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch(FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// The result is null when the playlist is stale, missing, unreadable, failed or cancelled.
		// The reason is in the status.
		return pl;
	}

	/**
	 * The field is static, so the playlist that EXPAND and SAVE act on is shared by every instance
	 * of this service.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Save the given Playlist to the local file with the given name. If either
	 * parameter is null or the file name is empty, an error is broadcast.
	 * <p>
	 * Broadcasts when done.
	 * 
	 * @param pl
	 *          the Playlist to save
	 * @param filename
	 *          the name of the file to write its contents to
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		// A null playlist, a null filename or an empty filename all skip the write and fall
		// through to the error broadcast.
		if (pl != null && filename != null &&!"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// This replaces the field, so a cancel during the save targets this store.
			storage = new PlaylistStore(pl);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.dorvitor.english.Audio63675.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// This is reached on bad arguments or a failed write. The status must be set first because
		// broadcastError() sends the current status.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the operational status of this service. As these events do not
	 * unfold instantaneously, we have to keep track of "in-progress" methods.
	 * <p>
	 * Saves the status to shared preferences as well.
	 * 
	 * @param newStatus the status to record
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// commit() writes synchronously, so the stored status is in place before any broadcast
		// that follows this call. The static is*() readers rely on that.
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.Audio63675.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast telling the recipient(s) that something went wrong.
	 * <p>
	 * The current status is sent along with the file name and playlist ID,
	 * where given.
	 * 
	 * @param fileName
	 *          the name of the file whose contents raised an error, or null
	 * @param playlistId
	 *          the ID of the Playlist that raised an error, or null
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dorvitor.english.Audio63675.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Return true if this service is working on expanding a Playlist.
	 * 
	 * @param context needed to access the shared prefs
	 * @return whether the status shows it working on this
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if this service is working on loading--or expanding--a Playlist.
	 * 
	 * @param context needed to access the shared prefs
	 * @return whether the status shows it working on this
	 */
	static boolean isLoading(ContextWrapper context) {
		// An expansion counts as loading too.
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if this service is working on saving (or expanding) a Playlist.
	 * 
	 * @param context needed to access the shared prefs
	 * @return whether the status shows it working on this
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the last known status of this service, as last recorded by this service.
	 * <p>
	 * This is a static method so that its value can be obtained by callers on other
	 * threads besides the one executing onHandleIntent().
	 * <p>
	 * If the value cannot be obtained from persistent storage, assume
	 * the status is unknown.
	 * 
	 * @param context - needed to access the shared prefs
	 * @return the status, as last updated by updateStatus()
	 */
	private static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;

		// This preference file name must match the one in updateStatus().
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dorvitor.english.Audio63675.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				// The value is only ever written through name(), so valueOf() maps it back. A
				// string that names no constant would throw IllegalArgumentException.
				pls = PlaylistStatus.valueOf(status);
			}
		}
		return pls;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when the service stops.
	 * <p>
	 * Cancels any load or expansion still in progress; a save in progress is
	 * left alone.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never interrupted here. Only a pending or running load is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = TaskState.CANCELLED;
				}
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called after we're started, asynchronously. If null, just return.
	 * 
	 * @param intent which action to perform
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvitor.english.Audio63675.PlaylistManager.action.LOAD".equals(action)) {
				// Load the Playlist from local storage by retrieving the filename, if any.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, which is 24 hours. Pass 0 or less to load
				// regardless of age.
				long maxAgeMillisecs = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result, even when a playlist was read.
					if (cancelled ||
							(storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								Intent res = new Intent();
								res.setAction("com.dorvitor.english.Audio63675.PlaylistManager.broadcast.PLAYLIST_LOADED");
								res.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is assigned before the broadcast, so a
								// receiver calling getCurrentPlaylist() sees the newly loaded one.
								currentPlaylist = pl;
								res.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(res);
							}
						} else {
							Intent res = new Intent();
							res.setAction("com.dorvitor.english.Audio63675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							res.addCategory(Intent.CATEGORY_DEFAULT);
							// This status is whatever loadPlaylist() left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							res.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
							res.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(res);
						}
					}
				}
			} else if ("com.dorvitor.english.Audio63675.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current Playlist with the resource arrays named in the intent,
				// and broadcast the outcome in all cases.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// This takes one snapshot of the static field, so a concurrent
				// setCurrentPlaylist() cannot change the master partway through.
				Playlist master = currentPlaylist;
				String playlistId = (master != null? master.getId() : null);
				if (master != null) {
					// Each ID must name a string-array resource. An absent extra defaults to 0,
					// which is not a valid resource ID.
					int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. If the flag is set, savePlaylist() then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If a cancel was seen before building started, no builder is created.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, master.getId());
						return;
					} else if (master != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(master.getId(), master.getName());
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the master, and tracks come only from
								// the four arrays.
								pl = expander.setDescription(master.getDescription())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancel arriving during the build takes priority over a built playlist.
					if (cancelled || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent res = new Intent();
							res.setAction("com.dorvitor.english.Audio63675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							res.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// reading getCurrentPlaylist() get the expanded copy, not the master.
							currentPlaylist = pl;
							res.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
							sendBroadcast(res);
						}
						if (saveAfterExpanding) {
							// The save runs only after the EXPANDED broadcast, and leaves the
							// status at SAVED or ERROR_SAVING.
							savePlaylist(pl, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.dorvitor.english.Audio63675.PlaylistManager.action.SAVE".equals(action)) {
				// Save the current Playlist to the given file
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// The current playlist may be null, which ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.dorvitor.english.Audio63675.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}

	/**
	 * Called for each start request. ACTION_CANCEL is handled here right away:
	 * the running work is cancelled and stopSelf() is called, which leads to
	 * onDestroy().
	 * <p>
	 * Every intent, including ACTION_CANCEL, is then passed on to the default
	 * implementation to eventually dispatch to onHandleIntent().
	 * 
	 * @param intent the client message to process
	 * @param flags flag constants describing how to deliver the intent
	 * @param startId a unique integer for this start request
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvitor.english.Audio63675.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread, so this flag and the worker references are volatile. Nothing in this
				// class clears the flag, so every later LOAD or EXPAND handled by this instance
				// reports cancellation.
				cancelled = true;
				if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy(), which cancels again if work is still pending or
				// running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued. onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
