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
 * An {@link IntentService} subclass for loading and persisting {@link Playlist} objects.
 * <p/>
 */
public class Audio63455_PlaylistManager extends IntentService {

	/*
	 * Static
	 */
	private static Playlist currentPlaylist;

	/*
	 * Members
	 */
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistBuilder expander;
	/**
	 * Written from the main thread in onStartCommand and read on the worker thread, hence
	 * volatile. Nothing in this class resets it, so after a CANCEL every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Kept in step with the shared preferences entry by setStatus. broadcastError and the
	 * PLAYLIST_NOT_LOADED intent read this field, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/*
	 * Constructor - no args!
	 */
	public Audio63455_PlaylistManager() {
		// The name labels the IntentService worker thread that runs onHandleIntent.
		super("Audio63455_PlaylistManager");
	}


	/*
	 * Getters
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance and kept while the process lives, even after
		// the service is destroyed.
		return currentPlaylist;
	}


	/**
	 * Loads the last saved playlist from file, but only if file not older than the
	 * maximum age indicated.
	 *
	 * @param filename             From which to load the playlist.
	 * @param maxAgeInMilliseconds Of the expanded playlist file, after which an error
	 *                             is reported, indicating that the cached playlists
	 *                             needs refreshing.
	 * @return Loaded {@link Playlist} object, or null if not found or stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

		Playlist playlist = null;

		playlistFile = new PlaylistStore();

		if (playlistFile != null) {

			try {
				// Record time before loading, to check against age of cached file
				long currentTimeInMilliseconds = System.currentTimeMillis();

				// Load the playlist from the file
				playlistFile.load(this, filename);

				// Ensure successful (completed) load
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

					// Check if file too old
					long ageInMilliseconds = (currentTimeInMilliseconds - playlistFile.timestamp);

					// A max age of zero or less turns the check off. A negative age means the
					// timestamp lies in the future and counts as stale. With the default 86400000
					// ms (24 h), a file written 25 h ago has an age of 90000000 ms, so it is
					// reported STALE and null is returned.
					if (maxAgeInMilliseconds > 0
							&& (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {

						// Cached playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {

						// Return the newly loaded playlist
						playlist = playlistFile.getPlaylist(this);

						// Playlist is fresh
						setStatus(PlaylistStatus.FRESH);

					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// Playlist is not yet cached in a file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Also null when the load ended cancelled or failed without an exception; this method sets
		// ERROR_LOADING in that case.
		return playlist;
	}

	/*
	 * Setters
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING and an error broadcast. On
	 * success it sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Verify state
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// All OK - start saving the playlist
		setStatus(PlaylistStatus.SAVING);

		// Set up playlist for saving
		playlistFile = new PlaylistStore(playlist);

		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);

				// No error - broadcast that the playlist was saved
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.dorvitor.english.Audio63455.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets class variable for fast local access, and saves status in shared prefs
	 * for access from other components
	 *
	 * @param status Current processing mode of this service
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences("com.dorvitor.english.Audio63455.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns. The enum name is stored, and readStatus turns it
				// back with valueOf.
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dorvitor.english.Audio63455.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so callers set the status first; the kind of error travels only in
		// this extra.
		errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an EXPAND with
	 * the save flag ends in a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences("com.dorvitor.english.Audio63455.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name, so only setStatus writes this key.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", status.name()));
		}

		return status;
	}

	/*
	 * Service Lifecycle methods
	 */

	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * A running save is left to finish so the file is not cut short. Loads are cancelled by
	 * setting the store's state directly, and expansions through cancel().
	 */
	@Override
	public void onDestroy() {

		// Service killed, or finished processing its work
		if (status != PlaylistStatus.SAVING) {

			// Cancel loading playlist
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}

		// Cancel expanding playlist
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Handles the load, expand, save and cancel actions passed in Intents via
	 * {@link Context#startService(android.content.Intent)}
	 *
	 * @param intent Contains action and data
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND and
		// SAVE never overlap within this service.
		if (intent != null) {

			final String action = intent.getAction();

			if ("com.dorvitor.english.Audio63455.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// In the case of loading, we get the name of file to load the playlist from
				String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

				// And we get a max age, after which the cached playlist will be considered old
				long maxAgeInMilliseconds = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);

				// Ensure filename was passed
				if (filename != null && !"".equals(filename)) {

					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

					// Don't broadcast LOADED if cancelled
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						// Cancelled loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Existing playlist file successfully loaded

						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.dorvitor.english.Audio63455.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the loaded playlist.
							currentPlaylist = playlist;

							loadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// Error loading playlist
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.dorvitor.english.Audio63455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					// Filename invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.dorvitor.english.Audio63455.PlaylistManager.action.EXPAND".equals(action)) {

				// Stays null on error or cancellation
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a concurrent setCurrentPlaylist does not swap the
				// playlist partway through the expansion.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {

					// Remember old playlist id, because we will make a new one
					String oldPlaylistId = playlist.getId();

					// In the case of expanding, we get the resource ids of the string arrays
					int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					// Like the files id, each id must be passed. The default 0 is never a valid
					// resource id, and getStringArray then throws Resources.NotFoundException.
					int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// And the filename to save the expanded playlist to afterwards
					String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

					// Flag to indicate whether to save the expanded playlist to a file
					boolean save = false;

					// A null filename still lets the save flag through; savePlaylist then rejects
					// it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						// Cancelled expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {

						// Get resources
						Resources resources = getResources();

						if (resources != null) {

							// Instantiate a new builder for the current playlist
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());

							if (expander != null) {

								// Configure expander with the string-array resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);

								expandedPlaylist = expander
										.setDescription(playlist.getDescription())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}

						}

					}

					// Don't broadcast "expanded" if cancelled
					if (cancelled || (expander != null && expander.isCancelled())) {

						// Cancelled expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Error broadcasts name the id the playlist had before expansion.
						broadcastError(null, oldPlaylistId);

					} else if (expandedPlaylist != null) {

						// Broadcast that the playlist was expanded
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.dorvitor.english.Audio63455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers read the expanded
							// playlist through getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;

							expandedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(expandedIntent);
						}

						// Runs after EXPANDED is broadcast, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or a save error.
						if (save) {
							// Now save the current playlist in-memory object
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}

				} else {

					// No content yet. Can't expand nothing!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorvitor.english.Audio63455.PlaylistManager.action.SAVE".equals(action)) {

				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));

			} else if ("com.dorvitor.english.Audio63455.PlaylistManager.action.CANCEL".equals((action))) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent works through the
	 * queue. CANCEL therefore takes effect here at once instead of waiting behind the running job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && "com.dorvitor.english.Audio63455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stops the service; onDestroy then also cancels a running expansion.
			stopSelf();
		}

		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
