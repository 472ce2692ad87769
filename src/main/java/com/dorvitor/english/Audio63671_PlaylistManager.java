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
 * An {@link IntentService} subclass for managing a playlist in a background thread.
 * Actions supported:
 * <ul>
 * <li><code>{@value Audio63671_PlaylistManager#ACTION_LOAD}</code> - load the specified filename into an in-memory
 * playlist, broadcasting a result of {@value Audio63671_PlaylistManager#BROADCAST_ACTION_PLAYLIST_LOADED}
 * for success or {@value Audio63671_PlaylistManager#BROADCAST_ACTION_PLAYLIST_NOT_LOADED} for failure.</li>
 * <li><code>{@value Audio63671_PlaylistManager#ACTION_EXPAND}</code> - expand the current in-memory
 * playlist, broadcasting a result of {@value Audio63671_PlaylistManager#BROADCAST_ACTION_PLAYLIST_EXPANDED}
 * for success.</li>
 * <li><code>{@value Audio63671_PlaylistManager#ACTION_SAVE}</code> - save the current in-memory
 * playlist to the specified filename, broadcasting a result of {@value Audio63671_PlaylistManager#BROADCAST_ACTION_PLAYLIST_SAVED}
 * for success.</li>
 * <li><code>{@value Audio63671_PlaylistManager#ACTION_CANCEL}</code> - cancel an in-progress activity.</li>
 * </ul>
 * @see IntentService
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Audio63671_PlaylistManager extends IntentService {
	// Intent action constants
	public static final String ACTION_LOAD = "com.dorvitor.english.Audio63671.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dorvitor.english.Audio63671.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dorvitor.english.Audio63671.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dorvitor.english.Audio63671.PlaylistManager.action.CANCEL";

	// Extra constants for each ACTION
	public static final String EXTRA_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras broadcast for various actions.
	public static final String EXTRA_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast action constants.
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dorvitor.english.Audio63671.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dorvitor.english.Audio63671.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_ERROR = "com.dorvitor.english.Audio63671.PlaylistManager.broadcast.ERROR";

	// The name is given to the worker thread on which onHandleIntent runs one intent at a time.
	public Audio63671_PlaylistManager() {
		super("Audio63671_PlaylistManager");
	}

	/**
	 * Returns the current playlist.
	 * @return playlist or null if none loaded.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives a single service instance and is shared with the static
		// accessors.
		return Audio63671_PlaylistManager.currentPlaylist;
	}

	/**
	 * Loads a playlist file.
	 * @param filename file to load
	 * @param maxAgeMillis maximum accepted age; zero or less accepts any age
	 * @return playlist or null if none loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new PlaylistStore();
		if (this.playlistFile != null) {
			try {
				// Taken before the read, so age is measured from when loading began, not from when
				// it finished.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// A cancelled read returns null without an exception and leaves the status at
				// LOADING; a failed one sets ERROR_LOADING.
				if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
					long age = now - this.playlistFile.timestamp;
					// A zero or negative limit accepts any age. Otherwise a file stamped in the
					// future (negative age) is rejected. Example: limit 86400000 and a timestamp
					// 90000000 ms old gives STALE and a null result.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistFile.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)  {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Set the current playlist.
	 * @param playlist playlist or null to remove
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio63671_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist, replacing existing file if present. Broadcasts
	 * a result of {@value Audio63671_PlaylistManager#BROADCAST_ACTION_PLAYLIST_SAVED}
	 * if successful.
	 * @param playlist existing playlist
	 * @param filename path to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new PlaylistStore(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver checking the status sees it.
				this.setStatus(PlaylistStatus.SAVED);
				Intent savedBroadcast = new Intent();
				savedBroadcast.setAction(Audio63671_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra(Audio63671_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(savedBroadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a write that threw
		// IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Persists an enum value to represent status.
	 * @param status PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and onDestroy read it. commit writes
		// synchronously, so getStatus sees the new value before the next step runs.
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCES_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a generic error plus status enum as string.
	 * @param filename filename that was being processed or null
	 * @param playlistId playlistId of playlist or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(Audio63671_PlaylistManager.BROADCAST_ACTION_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status first; the extra carries the current field value.
		errorBroadcast.putExtra(Audio63671_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorBroadcast.putExtra(Audio63671_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(Audio63671_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(errorBroadcast);
	}

	/**
	 * Return true if playlist expansion is in progress.
	 * @param context context to read the stored status from
	 * @return true if EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, not the instance field, so callers need no running instance
		// of the service.
		PlaylistStatus status = Audio63671_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if playlist is loading or expanding.
	 * @param context context to read the stored status from
	 * @return true if LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio63671_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if playlist is saving or expanding.
	 * @param context context to read the stored status from
	 * @return true if SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio63671_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return the current status enum as stored in shared preferences.
	 * @param context ContextWrapper
	 * @return PlaylistStatus enum
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCES_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The store is marked cancelled only when the status is not SAVING, so a write in progress
		// is left alone.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = TaskState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Each action first stores LOADING, EXPANDING or SAVING, so the static status checks see the
	// work as in progress.
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 × 60 × 60 × 1000. A caller value of 0 or less accepts a
				// playlist of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the read returns. Any cancel source suppresses
					// both the loaded and the not-loaded broadcast and reports CANCELLED_LOADING
					// through the error broadcast instead.
					if (!this.cancelled
							&& (this.playlistFile == null || !this.playlistFile.isCancelled())
							&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())) // Don't broadcast if cancelled!
					{
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedBroadcast = new Intent();
								playlistLoadedBroadcast.setAction(Audio63671_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
								playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// uncancelled load.
								Audio63671_PlaylistManager.currentPlaylist = playlist;
								playlistLoadedBroadcast.putExtra(Audio63671_PlaylistManager.EXTRA_FILENAME, filename);
								this.sendBroadcast(playlistLoadedBroadcast);
							}
						} else {
							// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							Intent playlistNotLoadedBroadcast = new Intent();
							playlistNotLoadedBroadcast.setAction(Audio63671_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
							playlistNotLoadedBroadcast.putExtra(Audio63671_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(playlistNotLoadedBroadcast);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename never reaches the store.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio63671_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// All four array ids are needed. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel received earlier stops the expansion before any resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.getId());
						return;
					} else {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								this.playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getName());
								if (this.playlistExpander != null) {
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypesText = resources.getStringArray(trackTypesResId);
									// build may return null, which is reported as ERROR_EXPANDING
									// below.
									expandedPlaylist =
											this.playlistExpander.setDescription(playlist.getDescription()).
												addTracks(filenames, titles, descriptions, trackTypesText).
												build(); // May be canceled;
								}
							}
						}
					}
					// Cancellation wins over the result, so a cancelled build is never published
					// even if it returned a playlist.
					if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent playlistExpandedBroadcast = new Intent();
							playlistExpandedBroadcast.setAction(Audio63671_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							Audio63671_PlaylistManager.currentPlaylist = expandedPlaylist;
							playlistExpandedBroadcast.putExtra(Audio63671_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							this.sendBroadcast(playlistExpandedBroadcast);
						}
						// Saving follows the EXPANDED broadcast, so status moves on to SAVED or
						// ERROR_SAVING and a second broadcast follows.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored even when savePlaylist then rejects its inputs and reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio63671_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the work it is meant to stop. The cancel intent still
		// goes to super and reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never reset in this instance, so every later LOAD or EXPAND it handles
			// is reported as cancelled.
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = TaskState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// Stopping the service runs onDestroy, which also cancels an expander that is pending
			// or running.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// In memory file data
	private static Playlist currentPlaylist; // In-memory playlist shared by all instances of this service.
	// volatile because the worker thread and the main-thread callbacks onStartCommand and
	// onDestroy both use these fields.
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled; // Set true to abort in-progress activities

	// SharedPreferences keys
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.dorvitor.english.Audio63671.PlaylistManager"; // Shared preferences

	// Preference keys
	private static final String STATUS_PREFERENCES_KEY = "STATUS"; // Current PlaylistStatus name

}
