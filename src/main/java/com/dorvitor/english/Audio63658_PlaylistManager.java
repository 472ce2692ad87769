/*
 * Serves playlist requests in an IntentService. A LOAD reads a saved playlist and rejects it when
 * older than a maximum age, an EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and a SAVE writes it to a named file. Results pass between these actions
 * through the static currentPlaylist, so EXPAND and SAVE need an earlier LOAD or a call to
 * setCurrentPlaylist. Every step writes its status to a field and to shared preferences, where the
 * static status queries read it from any context. Results are announced by broadcast, and a CANCEL
 * intent stops work from onStartCommand.
 */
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
 * onHandleIntent runs queued intents one by one on a worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the instance fields below are volatile because both threads
 * use them.
 */
public class Audio63658_PlaylistManager extends IntentService {
	
	// Members
	private volatile PlaylistBuilder expander;
	/**
	 * Holds the store of the latest load or save, so that a CANCEL or onDestroy can mark it
	 * cancelled through its state field.
	 */
	private volatile PlaylistStore store;
	/**
	 * Only a CANCEL sets it and nothing clears it, so each LOAD or EXPAND handled afterwards by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Matches the value setStatus last stored; broadcastError and the PLAYLIST_NOT_LOADED notice
	 * send its name, so it must be updated before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it survives between service instances; LOAD and EXPAND write it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	// Constructor
	public Audio63658_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio63658_PlaylistManager");
	}
	
	// Accessors.
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * A caller can set the playlist that a later EXPAND or SAVE uses, with no LOAD needed.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	// Loads the specified file and returns the playlist.
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist result = null;
		
		store = new PlaylistStore();
		if (store != null) {
			try {
				// Captured before the load starts, so a slow load does not make the playlist look
				// older.
				final long time = System.currentTimeMillis();
				store.load(this, fileName);
				// A cancelled load returns null and leaves the status at LOADING; a failed one sets ERROR_LOADING.
				if (store.isFailed() && !store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// With failure and cancellation ruled out, only STALE or FRESH can follow.
				if (!store.isCancelled() && !store.isFailed()) {
					// Example: with the default limit of 86,400,000 ms and a stamp 90,000,000 ms
					// before time, the age is over the limit, so the status is STALE and the
					// result stays null.
					final long age = time - store.timestamp;
					// A limit of zero or less disables the age test; a negative age, a stamp in
					// the future, also counts as too old.
					if (maxAgeMilliseconds > 0  &&  (age < 0  ||  age > maxAgeMilliseconds)) {
						// The playlist was found, but it is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist was found, and is fresh enough.
						result = store.getPlaylist(this);			// Converts the stream to a playlist.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) {
				// The playlist was not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				// An I/O error in the load or in the conversion leaves the result null with
				// ERROR_LOADING.
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Only the FRESH case returns a playlist; callers read status to tell the other outcomes
		// apart.
		return result;
	}
	
	// Saves the specified playlist with the specified file name.
	private void savePlaylist(Playlist playlist, String fileName) {
		// Rejected before any store is made; the error broadcast carries ERROR_SAVING and, if
		// present, the file name.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL can reach it; onDestroy skips it while status is
			// SAVING.
			store = new PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, fileName);		// Stores the playlist to the fileName.
					// Stored before the broadcast, so receivers that call isSaving already see the
					// save as done.
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Notifies the UI of the error.
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	// Updates the status, both in this service object, and in the shared preferences.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Must be the same preferences name as in readStatus, or the static queries would find no
		// entry and return UNKNOWN.
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.Audio63658.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit is synchronous, so the status is on disk before any broadcast sent after
				// this call.
				editor.commit();
			}
		}
	}
	
	// Broadcasts an error message.
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set last, so every caller sets the error status before calling.
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	// Returns true if, and only if, the service is expanding the playlist.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if the service is loading or expanding the playlist.
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving below, because an EXPAND may finish by saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if the service is saving or expanding the playlist.
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Returns the status.
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dorvitor.english.Audio63658.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null  &&  preferences.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException when the stored text names no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A store is left running while status is SAVING so a save finishes; a running or pending
	 * builder is cancelled regardless.
	 */
	@Override public void onDestroy() {
		// Asks a running process to cease.
		if (status != PlaylistStatus.SAVING  && store != null) {
			if (store.isRunning()  ||  store.isPending()) {
				store.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Chooses the work by action string; an unknown or missing action does nothing.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvitor.english.Audio63658.PlaylistManager.action.LOAD".equals(action)) {
				// Stored first, so isLoading reports true during the read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// 24*60*60*1000 is 86,400,000 ms, small enough for int arithmetic before widening
				// to long.
				final long maxAgeMilliseconds = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);	// 1 day
				if (fileName == null  ||  "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// A builder cancelled by an earlier EXPAND in this instance also makes this
					// load count as cancelled, because the field keeps it.
					if (cancelled || (store != null  &&  store.isCancelled()) || (expander != null  &&  expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent notification = new Intent();
								notification.setAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// Published as the current playlist before the broadcast, so
								// receivers can fetch it with getCurrentPlaylist.
								currentPlaylist = playlist;
								notification.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(notification);
							}
						}
						else {
							// Sent when no playlist was loaded: it was not found, too old, or failed to load.
							final Intent notification = new Intent();
							notification.setAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, telling
							// receivers why nothing was loaded.
							notification.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
							notification.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notification);
						}
					}
				}
			}
			else if ("com.dorvitor.english.Audio63658.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once into a local, so the expand uses a single playlist even if the
				// static is replaced during it.
				final Playlist queryPlaylist = currentPlaylist;
				if (queryPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = queryPlaylist.getId();
					final int filesResID;
					final int titlesResID;
					final int descriptionsResID;
					final int trackTypesResID;
					final String fileName;
					final boolean saveAfterExpanding;
					// Each ID must name a string-array resource of this app, because
					// getStringArray is called with all four.
					filesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// An empty name disables saving; a null name does not, and savePlaylist then
					// ends with ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A CANCEL received earlier skips the build altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, queryPlaylist.getId());
						return;
					}
					else {
						if (queryPlaylist != null) {
							final Resources resources = Audio63658_PlaylistManager.this.getResources();
							if (resources != null) {
								// Kept in the field so the main thread can cancel it while it
								// builds.
								expander = new PlaylistBuilder(queryPlaylist.getId(), queryPlaylist.getName());
								if (expander != null) {
									final String[] fileNames = resources.getStringArray(filesResID);
									final String[] titles = resources.getStringArray(titlesResID);
									final String[] descriptions = resources.getStringArray(descriptionsResID);
									final String[] trackTypes = resources.getStringArray(trackTypesResID);
									// Keeps the current playlist's id, name and description, and
									// adds tracks from the four arrays.
									expandedPlaylist = expander
										.setDescription(queryPlaylist.getDescription())
										.addTracks(fileNames, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					// Checked before the result, so output from a cancelled builder is discarded.
					if (cancelled || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent notification = new Intent();
							notification.setAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later SAVE stores the expanded
							// one.
							currentPlaylist = expandedPlaylist;
							notification.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(notification);
						}
						// Runs after PLAYLIST_EXPANDED is broadcast; the status then goes from
						// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding){
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						// Reached when nothing was built, for example when getResources returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.dorvitor.english.Audio63658.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever LOAD, EXPAND or setCurrentPlaylist left; with no playlist,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ("com.dorvitor.english.Audio63658.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread before IntentService queues the intent, so a CANCEL acts while an
	 * earlier intent is still on the worker thread.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvitor.english.Audio63658.PlaylistManager.action.CANCEL".equals(action)) {
				// Set before touching store and expander, so the worker sees it even when neither
				// has been created yet.
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service calls onDestroy, which sends the cancel requests again.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
