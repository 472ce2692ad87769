package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63459_PlaylistManager extends IntentService {
	// keep track of current playlist (that was last loaded or expanded)
	private static Playlist currentPlaylist;
	// prevent tasks from running after cancellation requested
	private volatile boolean cancelled;
	// task workers
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Holds whichever store ran last, for a load or a save. It is volatile because the worker
	 * thread assigns it while onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile PlaylistStore playlistFile;
	// keep track of task status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to IntentService labels its worker thread. Every intent is handled on that
	 * one thread, one at a time.
	 */
	public Audio63459_PlaylistManager() {
		super("Audio63459_PlaylistManager");
	}

	/**
	 * @return the playlist currently being managed
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives this service instance and is shared by every
		// caller in the process until replaced.
		return currentPlaylist;
	}

	/**
	 * @param filename
	 * @param maxAgeMillisecs
	 *            maximum "age" that the playlist file is allowed to be
	 * @return the loaded playlist. May return {@code null} if an exception
	 *         occurred.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		// Stays null on cancel, failed read, stale file or missing file. The status set below
		// tells these cases apart.
		Playlist playlist = null;
		playlistFile = new PlaylistStore();
		if (playlistFile != null) {
			try {

				// read in and generate local playlist
				long now = System.currentTimeMillis();
				// The clock is read before the file, so time spent reading does not count toward
				// the age.
				playlistFile.load(this, filename);
				// A cancelled read leaves the status untouched for the caller to report; a failed
				// one sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// loading was aborted
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistFile.timestamp;
					// A maxAgeMillisecs of zero or less turns the age check off. A timestamp in
					// the future gives a negative age and is rejected as well. Example: with the
					// 86400000 ms default and a file written 25 hours earlier, age is 90000000, so
					// the result is STALE.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						// playlist file is too old (or otherwise
						// invalid)
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, since FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param playlist
	 *            the playlist to manage
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to the specified file
	 * 
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the write and ends as
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			// SAVING is recorded before the write so that onDestroy leaves this store running
			// instead of cancelling it.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// announce new local playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio63459_PlaylistManager.MULTICAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// include new filename
					broadcastIntent.putExtra(Audio63459_PlaylistManager.EXTRA_FILENAME,
							filename);
					sendBroadcast(broadcastIntent);
					// Returning here keeps the error status and error broadcast below for the
					// failure paths only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, in which case broadcastError leaves it out.
		broadcastError(filename, null);
	}

	/**
	 * Store current status
	 * 
	 * @param status
	 *            new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads the field, not the stored value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.Audio63459.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call right after sees the new
				// value. The preferences name must match the one used in readStatus.
				editor.commit();
			}
		}
	}

	/**
	 * @param context
	 * @return is a playlist currently being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 * @return is a playlist currently being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param context
	 * @return is a playlist currently being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Read current status. Not necessarily current, particularly if the service
	 * is shutdown before updating status.
	 * 
	 * @return current status
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored status, UNKNOWN is returned.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dorvitor.english.Audio63459.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// The stored text must be a PlaylistStatus constant name, since valueOf throws
			// IllegalArgumentException for anything else.
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is writing is left alone so the save can finish, and only a read is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			// cancel read task
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// cancel expander
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD, EXPAND and SAVE run here on the worker thread. CANCEL takes effect earlier, in
			// onStartCommand.
			if (Audio63459_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// load playlist from file
				String filename = intent
						.getStringExtra(Audio63459_PlaylistManager.EXTRA_FILENAME);
				// The default age limit is 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(
						Audio63459_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					// load requested playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The expander is checked too because it may remain from an earlier expand
					// that was cancelled.
					if (cancelled
							|| ((playlistFile != null) && playlistFile.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// user cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// broadcast playlist
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(Audio63459_PlaylistManager.MULTICAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast so receivers
								// calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								// include filename
								broadcastIntent
										.putExtra(
												Audio63459_PlaylistManager.EXTRA_FILENAME,
												filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// broadcast error
							Intent broadcastIntent = new Intent();
							// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent
									.setAction(Audio63459_PlaylistManager.MULTICAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// include status
							broadcastIntent.putExtra(
									Audio63459_PlaylistManager.EXTRA_STATUS, status.name());
							// include requested filename
							broadcastIntent.putExtra(
									Audio63459_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio63459_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand current playlist
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.getId();
					// source data
					final int filesId = intent.getIntExtra(
							Audio63459_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							Audio63459_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							Audio63459_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							Audio63459_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					// where to store expanded playlist
					final String saveAsFilename = intent
							.getStringExtra(Audio63459_PlaylistManager.EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still sets save when
					// requested, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!("".equals(saveAsFilename)) && intent
							.getBooleanExtra(
									Audio63459_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist expandedPlaylist;
					// Checked before building so that a cancel which arrived while this intent was
					// queued skips the expansion.
					if (cancelled) {
						// user cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.getId());
						return;
					} else if (originalPlaylist != null) {
						// expand current playlist
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistBuilder(
									originalPlaylist.getId(), originalPlaylist.getName());
							if (playlistExpander != null) {
								// Resource ids absent from the intent read as 0. All four must
								// name string-array resources, since getStringArray throws
								// Resources.NotFoundException for an id it cannot resolve.
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res
										.getStringArray(descriptionsId);
								String[] trackTypes = res
										.getStringArray(trackTypesId);
								// Only the id and name carry over; the tracks are the resource entries.
								expandedPlaylist = playlistExpander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// A cancel during the build takes precedence, so the result is neither
					// published nor saved.
					if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// user cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is recorded before any save, and savePlaylist then moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// broadcast expandedPlaylist
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio63459_PlaylistManager.MULTICAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							// include playlist id
							broadcastIntent
									.putExtra(
											Audio63459_PlaylistManager.EXTRA_PLAYLIST_ID,
											expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// broadcast error
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast error
					broadcastError(null, null);
				}
			} else if (Audio63459_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Recorded before the current playlist is read. If that playlist is null,
				// savePlaylist goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				// store this playlist
				savePlaylist(playlist,
						intent.getStringExtra(Audio63459_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio63459_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled by
				// onStartCommand
			}
		}
	}

	/**
	 * Handle ACTION_CANCEL here; other actions are handled by onHandleIntent()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
		// reaches the running task instead of waiting in the queue behind it.
		if ((intent != null)
				&& Audio63459_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared, so every later intent handled by this instance sees it.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stop the service
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast an error
	 * 
	 * @param filename
	 *            (optional)
	 * @param playlistId
	 *            (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status comes from the field, so callers must set it before calling this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio63459_PlaylistManager.MULTICAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// include status
		broadcastIntent.putExtra(Audio63459_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			// include requested filename
			broadcastIntent.putExtra(Audio63459_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			// include requested playlist id
			broadcastIntent.putExtra(Audio63459_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/** action to load a playlist from local file system */
	static final String ACTION_LOAD = "com.dorvitor.english.Audio63459.PlaylistManager.action.LOAD";
	/** action to expand the current playlist */
	static final String ACTION_EXPAND = "com.dorvitor.english.Audio63459.PlaylistManager.action.EXPAND";
	/** action to save the current playlist to local file system */
	static final String ACTION_SAVE = "com.dorvitor.english.Audio63459.PlaylistManager.action.SAVE";
	/** action to cancel running task */
	static final String ACTION_CANCEL = "com.dorvitor.english.Audio63459.PlaylistManager.action.CANCEL";

	/**
	 * maximum "age" of playlist file that is allowed; data type: {@code long}.
	 * <br>
	 * unit: milliseconds (applies to {@link #ACTION_LOAD} only).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * name of file to read (for {@link #ACTION_LOAD}) or write (for
	 * {@link #ACTION_SAVE}); data type {@code String}
	 */
	static final String EXTRA_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
	/**
	 * Resource id. Data type: {@code int}. Applies to {@link #ACTION_EXPAND}
	 * only.
	 */
	static final String EXTRA_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource id. Data type: {@code int}. Applies to {@link #ACTION_EXPAND}
	 * only.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource id. Data type: {@code int}. Applies to {@link #ACTION_EXPAND}
	 * only.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource id. Data type: {@code int}. Applies to {@link #ACTION_EXPAND}
	 * only.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean, read by ACTION_EXPAND only and false by default. An empty filename disables the
	 * save.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Task status. Data type: {@code String} (e.g.,
	 * {@link PlaylistStatus#name()}.
	 */
	static final String EXTRA_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";
	/**
	 * Playlist id. Data type: {@code String}.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";

	/** broadcast (intent) that playlist has been saved */
	static final String MULTICAST_PLAYLIST_SAVED = "com.dorvitor.english.Audio63459.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** broadcast (intent) that playlist has been loaded */
	static final String MULTICAST_PLAYLIST_LOADED = "com.dorvitor.english.Audio63459.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** broadcast (intent) that playlist has not been loaded */
	static final String MULTICAST_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** broadcast (intent) that playlist has been expanded */
	static final String MULTICAST_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** broadcast (intent) that an error has occurred */
	static final String MULTICAST_ERROR = "com.dorvitor.english.Audio63459.PlaylistManager.broadcast.ERROR";
}
