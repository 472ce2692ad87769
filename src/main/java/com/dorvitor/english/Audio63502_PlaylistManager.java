/*
 * Handles playlist work on the IntentService worker thread. LOAD reads a stored playlist and
 * rejects one that is too old, EXPAND rebuilds the current playlist from string-array resources,
 * and SAVE writes the current playlist to a named file. Every step sets a status that is kept in a
 * field for broadcast extras and in private SharedPreferences, where the static isLoading,
 * isSaving and isExpanding read it. Results go out as broadcasts, and a loaded or expanded
 * playlist becomes the static currentPlaylist used by later EXPAND and SAVE intents. CANCEL is
 * handled in onStartCommand by flagging volatile fields that the worker checks between steps.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63502_PlaylistManager extends IntentService {

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		// The field holds the store for this read, so cancellation from onStartCommand or
		// onDestroy reaches the read in progress.
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				
				storage.load(this, filename);
				// A cancelled read returns null without setting a new status, so the status stays
				// LOADING. A failed read returns null with ERROR_LOADING.
				if (storage.isFailed() && !storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!storage.isCancelled() && !storage.isFailed()) {
					// a non-positive maxAge disables the staleness check
					long storageAge = now  - storage.timestamp;
					// Reached only for a read that neither failed nor was cancelled. For example,
					// maxAge 3600000 and a file stamped 4000000 ms ago give storageAge 4000000, so
					// the status is STALE and null is returned. A negative age from a future
					// timestamp is also STALE.
					if (maxAge > 0L && (storageAge < 0L || storageAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist newPlaylist, String filename) {
		// A null playlist, or a missing or empty name, ends as ERROR_SAVING before any store is
		// created.
		if (newPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// After this, onDestroy sees the save store and leaves it running while the status is
		// SAVING.
		storage = new PlaylistStore(newPlaylist);
		if (storage != null) {
			try {
				storage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.dorvitor.english.Audio63502.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// commit writes synchronously, so another component calling readStatus sees this status
		// once the call returns; both methods must use this file name.
		SharedPreferences statePrefs = getSharedPreferences("com.dorvitor.english.Audio63502.PlaylistManager", MODE_PRIVATE);
		if (statePrefs != null) {
			SharedPreferences.Editor statePrefsEdit = statePrefs.edit();
			if (statePrefsEdit != null) {
				statePrefsEdit.putString("STATUS", newStatus.name());
				statePrefsEdit.commit();
			}
		}
	}

	/**
	 * Reports the status set just before the call, so every caller sets a failure status first.
	 * Null arguments leave their extras out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dorvitor.english.Audio63502.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion reports true here and in isSaving, since EXPANDING is counted as both.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		return loadStatus == PlaylistStatus.LOADING ||
			loadStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		return loadStatus == PlaylistStatus.SAVING ||
			loadStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * UNKNOWN is returned until any status is stored. A stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences statePrefs = context.getSharedPreferences("com.dorvitor.english.Audio63502.PlaylistManager", MODE_PRIVATE);
		if (statePrefs != null && statePrefs.contains("STATUS")) {
			loadStatus = PlaylistStatus.valueOf(statePrefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}

		return loadStatus;
	}

	public Audio63502_PlaylistManager() {
		super("Audio63502_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, while a pending or running load is cancelled; the builder
		// is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null &&
					(storage.isPending() || storage.isRunning())) {
				storage.state = TaskState.CANCELLED;
			}
		}

		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread, in start order. A null intent or
	 * unknown action is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.dorvitor.english.Audio63502.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms; zero or a negative value switches
				// the age check off in loadPlaylist.
				long maxAge = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// A CANCEL seen during the read overrides the result, including a successfully
					// loaded playlist.
					if (cancelled ||
							(storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent bc = new Intent();
								bc.setAction("com.dorvitor.english.Audio63502.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bc.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before broadcasting, so a receiver
								// calling getCurrentPlaylist gets the new playlist.
								currentPlaylist = loadedPlaylist;
								bc.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bc);
							}
						} else {
							Intent bc = new Intent();
							bc.setAction("com.dorvitor.english.Audio63502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							bc.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
							bc.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bc);
						}
					}
				}
			} else if ("com.dorvitor.english.Audio63502.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandee = currentPlaylist;

				if (expandee == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = expandee.getId();

					// Each extra must name a string-array resource. The default 0 names none, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId =
						intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
						intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
						intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId =
						intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					Playlist expanded = null;

					String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then fails it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived while this intent was queued ends the job here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandee.getId());
						return;
					} else if (expandee != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(expandee.getId(), expandee.getName());
							if (expander != null) {

								String[] files =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] types =
									resources.getStringArray(typesResId);

								expanded =
									expander.setDescription(
												expandee.getDescription()
											).addTracks(
												files, titles, descriptions, types
											).build();
							}
						}
					}

					// Rechecked after build because a CANCEL may arrive while tracks are added;
					// cancellation takes precedence over a built playlist.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							Intent bc = new Intent();

							bc.setAction("com.dorvitor.english.Audio63502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bc.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							sendBroadcast(bc);
						}

						// The save follows the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.dorvitor.english.Audio63502.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorvitor.english.Audio63502.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread ahead of queuing, so a CANCEL can reach work that is already
	 * running. The CANCEL intent still passes to the superclass and is ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancel = false;

		if (intent != null) {
			String action = intent.getAction();
			if ("com.dorvitor.english.Audio63502.PlaylistManager.action.CANCEL".equals(action)) {
				cancel = true;
			}
		}

		if (cancel) {
			cancelled = true;

			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so it is shared with callers of the static accessors and survives this service
	 * instance.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile fields are written on the worker thread and read or changed by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStore storage;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset here, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
