/*
 * Handles one start request at a time on the IntentService worker thread, branching on the action
 * string. LOAD reads a PlaylistStore, checks its age and keeps the result in the static
 * currentPlaylist. EXPAND uses that playlist as a template, builds a new one from four
 * string-array resources, replaces currentPlaylist and may save it. SAVE writes currentPlaylist to
 * a file. Each status change goes through setStatus, which commits the enum name to private
 * preferences for the static is* checks. CANCEL is caught in onStartCommand on the main thread,
 * where it sets volatile flags that the worker checks after loading or building.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that loads Playlists from local files, expands them from resource
// arrays and saves them back. It handles the Audio63668.PlaylistManager actions
// LOAD, EXPAND, SAVE and CANCEL and reports the outcome through broadcasts
// such as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
// PLAYLIST_SAVED and ERROR. The current status is also kept in SharedPreferences.
public class Audio63668_PlaylistManager extends IntentService {
	/**
	 * Holds the last status passed to setStatus. broadcastError and PLAYLIST_NOT_LOADED send its
	 * name, and onDestroy reads it so that a running save is left alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store of the latest load or save, and each one replaces it. It is volatile because
	 * onStartCommand and onDestroy mark it CANCELLED from the main thread while the worker may
	 * still be using it.
	 */
	private volatile PlaylistStore file;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset in this class, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist. LOAD and EXPAND replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio63668_PlaylistManager() {
		super("Audio63668_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file opens without being cancelled or failing and is young enough.
	 * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the store
	 * reports cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		file = new PlaylistStore();
		if (file != null) {
			try {
				final long now = System.currentTimeMillis();
				file.load(this, filename);
				// A store that reports cancelled but not failed sets no status here.
				// onHandleIntent then sees file.isCancelled() and reports CANCELLED_LOADING.
				if (!file.isCancelled() && !file.isFailed()) {
					final long ageMillisecs = now - file.timestamp;
					// A maxAgeMillisecs of zero or less turns the age check off. With the default
					// of 86400000 (24 hours), a file modified 25 hours ago has age 90000000 and is
					// STALE. A timestamp in the future gives a negative age and is STALE too.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is taken only from a fresh store. A STALE file returns null
						// and ends in PLAYLIST_NOT_LOADED with STATUS set to STALE.
						playlist = file.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (file.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Serves both SAVE and EXPAND with saving. A null subject, or a null or empty filename, skips
	 * the store and goes straight to ERROR_SAVING and an ERROR broadcast, which carries the
	 * filename only when it is not null.
	 */
	private void savePlaylist(Playlist subject, String filename) {
		if (subject != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			file = new PlaylistStore(subject);
			if (file != null) {
				try {
					file.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify that the @Playlist was saved
					final Intent notify = new Intent();
					notify.setAction("com.dorvitor.english.Audio63668.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notify);
				
					return;
				} catch (IOException e) {
					// Nothing to do. It's going to call the broadcastError below
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field, then commits the name under STATUS. commit writes synchronously, so a
	 * static check made right after sees the new value. All callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.Audio63668.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the field, so callers set the failure status first. A null filename or
	 * playlistId leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify that an operation on the @Playlist failed
		final Intent notify = new Intent();
		notify.setAction("com.dorvitor.english.Audio63668.PlaylistManager.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notify.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notify.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(notify);
	}

	// Status checks based on the persisted status
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus checkStatus = readStatus(context);
		return checkStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus checkStatus = readStatus(context);
		return (checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus checkStatus = readStatus(context);
		return (checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gives UNKNOWN when the key was never written. A stored string that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(
				"com.dorvitor.english.Audio63668.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * While status is SAVING the store is left alone, so only a pending or running load is marked
	 * cancelled. A pending or running builder is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Stop any running store or builder operation
		if (status != PlaylistStatus.SAVING && file != null && (file.isPending() || file.isRunning())) {
			file.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dorvitor.english.Audio63668.PlaylistManager.action.LOAD".equals(action)) {
				// Load a Audio63668.Playlist from a local file
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// A missing extra gives 86400000, one day. A value of zero or less accepts a file
				// of any age.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// expander still holds the builder of an earlier EXPAND, so a builder
					// cancelled then also turns this load into CANCELLED_LOADING, even when the
					// file was read.
					if (cancelled || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent notify = new Intent();
							notify.setAction("com.dorvitor.english.Audio63668.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sendBroadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							notify.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(notify);
						}
					} else {
						// Notify that the playlist was not loaded
						final Intent notify = new Intent();
						notify.setAction("com.dorvitor.english.Audio63668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// Status holds whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						notify.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
						notify.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(notify);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dorvitor.english.Audio63668.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the Playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Read once into a local, so a setCurrentPlaylist call during the build cannot
				// swap the template.
				final Playlist template = currentPlaylist;
				if (template != null) {
					final String trackId = template.getId();

					final int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent
							.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.getId());
						return;
					} else if (template != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so a CANCEL handled on the main
							// thread can reach it while build() runs.
							expander = new PlaylistBuilder(template.getId(), template.getName());
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] tracktypes = res.getStringArray(trackTypesResId);

								// The new playlist takes the template's id, name and description,
								// and its tracks come from the four arrays.
								playlist = expander.setDescription(template.getDescription())
										.addTracks(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					
					// Checked again after the build, so a cancel during it discards the built
					// playlist and currentPlaylist keeps the template.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, trackId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							// Notify that the @Playlist was expanded
							final Intent notify = new Intent();
							notify.setAction("com.dorvitor.english.Audio63668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							notify.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID",
									playlist.getId());

							sendBroadcast(notify);
						}

						// Runs after PLAYLIST_EXPANDED is sent, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, trackId);
					}
				} else {
					// With no current playlist to expand, the ERROR broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorvitor.english.Audio63668.PlaylistManager.action.SAVE".equals(action)) {
				// Save a Audio63668.Playlist to a local file
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.dorvitor.english.Audio63668.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel action is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before super queues it, so a
		// CANCEL reaches the store and builder while the worker is still inside an earlier
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dorvitor.english.Audio63668.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (file != null) {
					file.state = TaskState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
