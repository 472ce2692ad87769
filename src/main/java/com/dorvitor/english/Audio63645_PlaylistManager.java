/*
 * Performs playlist jobs one at a time on an IntentService worker. EXPAND builds a new shared
 * playlist from four string-array resources and can save it afterward, LOAD reads a stored
 * playlist and discards it when it is older than a given age, and SAVE writes the shared playlist
 * to a file. Every stage is written through setStatus to both a field and private
 * SharedPreferences, which the static is* checks read through any ContextWrapper. Outcomes are
 * reported by broadcast. A CANCEL intent is intercepted in onStartCommand, so it can stop a store
 * or builder that the worker is still using.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63645_PlaylistManager extends IntentService {
	private final static String PREFS_NAME = "com.dorvitor.english.Audio63645.PlaylistManager";
	/**
	 * One value for the whole process, read and written by the static accessors and by successful
	 * LOAD and EXPAND jobs.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The in-memory copy of the last stored status. Broadcasts read it, so setStatus must run
	 * first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand assigns it, and only to true, so it stays set for the rest of this
	 * instance's life and later EXPAND or LOAD jobs report cancellation.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStore playlistFile;
	/**
	 * Kept as a field so onStartCommand and onDestroy can cancel the running build from other
	 * threads.
	 */
	private volatile PlaylistBuilder expander;

	public Audio63645_PlaylistManager() {
		super("Audio63645_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Uses the stored status, so any component can ask without holding the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus serviceStatus = getStatus(contextWrapper);
		return serviceStatus == PlaylistStatus.LOADING || serviceStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus serviceStatus = getStatus(contextWrapper);
		return serviceStatus == PlaylistStatus.SAVING || serviceStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Yields a playlist only if the store neither failed nor was cancelled and the stored
	 * timestamp is no more than menstrualCycle ms before start. Every other outcome returns null,
	 * with the status naming the reason.
	 */
	private Playlist loadPlaylist(String pathname, long menstrualCycle) {
		Playlist playlist = null;

		playlistFile = new PlaylistStore();
		if (playlistFile != null) {
			try {
				final long start = System.currentTimeMillis();
				playlistFile.load(this, pathname);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: with a limit of 86,400,000 ms and a timestamp 100,000,000 ms before
					// start, elapsed is over the limit, so the status is STALE and nothing is
					// returned. A future timestamp makes elapsed negative and is also STALE. A
					// limit of zero or below turns the age check off.
					final long elapsedTime = start - playlistFile.timestamp;
					if (menstrualCycle > 0 && (elapsedTime < 0 || elapsedTime > menstrualCycle)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// Reported separately so receivers can tell an absent file from an unreadable one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty pathname. Those cases and a failed write all end
	 * in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String pathname) {
		if (null != playlist && null != pathname && !"".equals(pathname)) {
			// Needed for the EXPAND autosave path, where the status would otherwise still read
			// EXPANDED. A SAVING status also keeps onDestroy from cancelling the store.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistStore(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, pathname);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", pathname);
				sendBroadcast(broadcastIntent);

				// Skips the shared failure handling at the end of the method.
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathname, null);
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored. valueOf throws on a name that is not a
	 * PlaylistStatus constant, so only setStatus should write this key.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				theStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return theStatus;
	}

	/**
	 * Because commit is synchronous, the stored value is current before the following broadcast
	 * goes out or another thread queries it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Only non-null arguments become extras, and STATUS always comes from the field.
	 */
	private void broadcastError(String playlistFile, String existingPlaylistIdToKeep) {
		final Intent intent = new Intent();
		intent.setAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (null != playlistFile) {
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", playlistFile);
		}
		if (null != existingPlaylistIdToKeep) {
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", existingPlaylistIdToKeep);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unless a save is running, a pending or running store is flagged cancelled before the
		// service ends.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.dorvitor.english.Audio63645.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles intents sequentially on a single background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dorvitor.english.Audio63645.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the source fixed even if another caller replaces the shared
				// playlist.
				final Playlist playListToExpand = currentPlaylist;
				if (null != playListToExpand) {
					final String existingPlaylistIdToKeep = playListToExpand.getId();

					Playlist outputPlaylist = null;

					final int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String pathname = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// With no FILENAME extra the name is null, which still passes this check. If
					// SAVE_AFTER_EXPANDING is set, the later save then fails with ERROR_SAVING.
					final boolean autoSave = !"".equals(pathname) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (!cancelRequested) {
						if (null != playListToExpand) {
							final Resources res = getResources();
							if (null != res) {
								// Stored in the field before tracks are added, so a cancel
								// arriving during the build can reach it.
								expander = new PlaylistBuilder(playListToExpand.getId(), playListToExpand.getName());
								if (null != expander) {
									String[] relativeFilePaths = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									outputPlaylist = expander
											.setDescription(playListToExpand.getDescription())
											.setOwner(playListToExpand.getOwner())
											.addTracks(relativeFilePaths, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListToExpand.getId());
						return;
					}

					// A cancel may land during the build, so the flag and the builder are checked
					// again. The error names the source id so receivers can retain the playlist
					// they had.
					if (cancelRequested || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistIdToKeep);
					} else if (null != outputPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						if (outputPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = outputPlaylist;
							broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}

						if (autoSave) {
							savePlaylist(outputPlaylist, pathname);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistIdToKeep);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorvitor.english.Audio63645.PlaylistManager.action.LOAD".equals(action)) {
				// During the read, isLoadingOrExpanding sees LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String pathname = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// The default limit is 24 * 60 * 60000 = 86,400,000 ms, one day.
				final long menstrualCycle = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60000l);

				if (pathname != null && !"".equals(pathname)) {
					final Playlist playlist = loadPlaylist(pathname, menstrualCycle);

					// Any cancel signal wins over a successful read and reports CANCELLED_LOADING.
					if (!cancelRequested && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (null != playlist) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", pathname);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Passes on the reason loadPlaylist stored, for example NOT_FOUND or
							// STALE.
							broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", pathname);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathname, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathname, null);
				}
			} else if ("com.dorvitor.english.Audio63645.PlaylistManager.action.SAVE".equals(action)) {
				// Shows the save as under way to isSavingOrExpanding even if savePlaylist then
				// rejects the input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorvitor.english.Audio63645.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
