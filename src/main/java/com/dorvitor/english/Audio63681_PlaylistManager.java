package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * status change is also written to SharedPreferences so other components can query it through the
 * static checks without binding.
 */
public class Audio63681_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.dorvitor.english.Audio63681.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.dorvitor.english.Audio63681.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvitor.english.Audio63681.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvitor.english.Audio63681.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvitor.english.Audio63681.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED = "com.dorvitor.english.Audio63681.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63681.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.dorvitor.english.Audio63681.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.dorvitor.english.Audio63681.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio63681_PlaylistManager() {
		super("Audio63681_PlaylistManager");
	}

	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Static, so it is shared by every instance and by callers that only hold the class.
	 */
	private static Playlist currentPlaylist;
	// true if playlist operations should be stopped immediately (used to stop playlist loading)
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Getter for the current {@link Playlist}.
	 * <p/>
	 * The current playlist is the most recently loaded or expanded {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reload a playlist from File Storage.
	 *
	 * @param filename
	 * @param maxAge   Milliseconds. A duration of zero or less disables the age check.
	 * @return Playlist, or null if it was not loaded or is out of date
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				// Load playlist into object
				playlistStore.load(this, filename);
				// A cancelled load sets no status here, so the stored status stays LOADING; a
				// failed one sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;
					// A timestamp in the future gives a negative age and counts as stale. For
					// example, with the default maxAge of 86,400,000 ms, a store written 25 hours
					// earlier is stale. `now` is read before the load, so load time does not add
					// to the age.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Setter for the current {@link Playlist}.
	 * <p/>
	 * The current playlist is the most recently loaded or expanded {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Write a {@link  Playlist} to File Storage.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no current playlist, is reported as an error broadcast
		// rather than thrown.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename); // filename used when saving playlist
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save current status to shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Status check based on the stored status
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status check based on the stored status
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// Expansion counts as loading here because it replaces the current playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Status check based on the stored status
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// Expansion counts as saving here because it may save when it finishes.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// valueOf throws on a name that matches no PlaylistStatus constant, so stored names must
		// stay in step with the enum.
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = TaskState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; zero or a negative value disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist that did load is
				// discarded if a cancel arrived meanwhile.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					// Clean up
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Playlist loaded.
					// => Broadcast the loaded playlist
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set playlist for other components to access/render
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, filename); // filename of the loaded playlist
						sendBroadcast(i);
					}
				} else {
					// Playlist not loaded (missing, stale or failed)
					// => Broadcast the status
					Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename); // filename used when loading playlist
					sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand an un-expanded playlist into track-specific objects
				Playlist playlist;
				Playlist unExpandedPlaylist = getCurrentPlaylist();
				// Captured early so that the error broadcasts below can still name the playlist.
				String playlistId = null;
				if (unExpandedPlaylist != null) {
					playlistId = unExpandedPlaylist.getId();
					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so save can still be true here;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// Clean up
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unExpandedPlaylist.getId());
						return;
					} else if (unExpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistBuilder(unExpandedPlaylist.getId(),
									unExpandedPlaylist.getName());
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = playlistExpander
										.setDescription(unExpandedPlaylist.getDescription())
										.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Expansion Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Playlist expanded
						// => Broadcast the expanded playlist
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the new (expanded) playlist for other components to access/render
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(i);
						}
						if (save) savePlaylist(playlist, filename);
					} else {
						// Error expanding playlist: build did not return a playlist
						// => Set status to ERROR_EXPANDING and broadcast the error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// unExpanded playlist is missing
					// => Set status to ERROR_EXPANDING and broadcast the error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * request is still running on the worker thread. The queued cancel intent is then ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never cleared for the life of this instance, so later requests
				// handled by it also see it set.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
