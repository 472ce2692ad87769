/*
 * An IntentService that keeps one playlist in a static field and loads, expands or saves it on
 * request, announcing each result by broadcast. LOAD reads a stored playlist through PlaylistStore
 * and refuses it when it is older than a maximum age. EXPAND rebuilds the current playlist under
 * the same id and name from four string-array resources, and can save the result. SAVE writes the
 * current playlist to a named file. Each step stores a PlaylistStatus in a field and in
 * SharedPreferences, which the static status queries read. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the service and cancels the active store or
 * builder.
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

public class Audio63635_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances: receivers read it through getPlaylist once a loaded or
	 * expanded broadcast arrives, and EXPAND and SAVE start from its value.
	 */
	private static Playlist playlist;
	/**
	 * Latest load or save task, kept in a field so the main-thread callbacks onStartCommand and
	 * onDestroy can set it to CANCELLED.
	 */
	private volatile PlaylistStore store;
	/**
	 * Builder of the latest EXPAND, reachable for cancellation; a later LOAD also treats its
	 * cancelled state as a cancel.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Only CANCEL sets this and nothing resets it, so it holds for the remaining life of this
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Same value as the last one persisted by setStatus; broadcasts copy it into their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63635_PlaylistManager() {
		super("Audio63635_PlaylistManager");
	}

	static Playlist getPlaylist() { return playlist; }

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status
	 * names the cause, except that a cancelled load leaves it unchanged.
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMillis) {
		// A local that shadows the static field; the caller decides whether to publish it.
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null)
			try {
				// Taken before loading, so the read time itself is not counted in the age.
				long now = System.currentTimeMillis();
				store.load(this, fname);
				if (!store.isCancelled() && !store.isFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a stored stamp 90,000,000 ms old,
					// the status becomes STALE and the playlist is not read; any maxAgeMillis of
					// zero or less skips the age test.
					long elapsed = now - store.timestamp;
					// a stored timestamp in the future also counts as stale
					if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (store.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND, distinct from ERROR_LOADING for other
				// read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	static void setPlaylist(Playlist plist) { playlist = plist; }

	/**
	 * Any failure (no playlist, a null or empty name, or an IOException) ends in ERROR_SAVING and
	 * an error broadcast that includes the name only when it is not null.
	 */
	private void savePlaylist(Playlist plist, String fname) {
		if (plist != null && fname != null && !"".equals(fname)) {
			// SAVING goes in first, so onDestroy will not cancel the store while it writes.
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(plist);
			if (store == null)
				return;
			try {
				store.save(this, fname);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fname);
				sendBroadcast(broadcastIntent);
				return;	// ... all is well. Else ... 
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);
	}

	/**
	 * The commit is synchronous, so the status is on disk before any broadcast that follows;
	 * readStatus must open the same preferences name to see it.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences sPrefs = getSharedPreferences("com.dorvitor.english.Audio63635.PlaylistManager", Context.MODE_PRIVATE);
		if (sPrefs != null) {
			SharedPreferences.Editor editor = sPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status as the reason, so callers set the failing status before calling;
	 * the filename and id extras are skipped when null.
	 */
	private void broadcastError(String fname, String plId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (fname != null)
			broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fname);
		if (plId != null)
			broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", plId);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper caller) {
		PlaylistStatus stat = readStatus(caller);
		return stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus stat = readStatus(caller);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus stat = readStatus(caller);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN until the first status is written; it reads the persisted value, so it needs
	 * no running service.
	 */
	private static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = caller.getSharedPreferences("com.dorvitor.english.Audio63635.PlaylistManager", Context.MODE_PRIVATE);
		if (sPrefs != null)
			if (sPrefs.contains("STATUS"))
				pStatus = PlaylistStatus.valueOf(sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return pStatus;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// would be wrong stopping the thread of a saving sequence while saving
			if (store != null && (store.isPending() || store.isRunning()))
				store.state = TaskState.CANCELLED;
		}
		// Destruction always asks a pending or running builder to cancel.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, handling queued intents one by one, so the
		// three actions never run at the same time.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dorvitor.english.Audio63635.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fname = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// The default age limit, 24*60*60*1000, is 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

				if (fname != null && !"".equals(fname)) {
					final Playlist p = loadPlaylist(fname, maxAgeMillis);
					// A cancel from any source overrides a successful read, and the result is
					// dropped.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					}
					else if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = p;	// store it in PlaylistManager BEFORE broadcast is sent out
						broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fname);
						sendBroadcast(broadcastIntent);
					}
					else {
						// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fname);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty name is an immediate ERROR_LOADING; a null name is left out
					// of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				}
			}
			else if ("com.dorvitor.english.Audio63635.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist from an earlier LOAD, EXPAND or setPlaylist; without one,
				// ERROR_EXPANDING is broadcast with no ids.
				final Playlist basePlaylist = playlist;
				Playlist expPlaylist = null;

				if (basePlaylist != null) {
					String id_ = basePlaylist.getId();
					// Each extra gives a string-array resource id; the arrays feed addTracks as
					// files, titles, descriptions and track types.
					final int filesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fname = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// With a null name the flag is still read, and savePlaylist then fails with
					// ERROR_SAVING.
					boolean save = "".equals(fname) ? false : intent.getBooleanExtra(
							"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL already received means no resources are read and no builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.getId());
						return;
					}
					else if (basePlaylist != null) {
						Resources rs = getResources();
						if (rs != null) {
							// The new playlist reuses the base id and name, so the
							// PLAYLIST_EXPANDED id is the id that was loaded.
							expander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());
							if (expander != null) {
								String[] files = rs.getStringArray(filesId);
								String[] titles = rs.getStringArray(titlesId);
								String[] descriptions = rs.getStringArray(descriptionsId);
								String[] trackTypes = rs.getStringArray(trackTypesId);
								expPlaylist = expander
											.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Re-checked because CANCEL can land from the main thread during addTracks or
					// build.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id_);
					}
					else if (expPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expPlaylist;	// store it in PlaylistManager BEFORE broadcast is sent out
							broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so that broadcast always
						// comes first.
						if (save)
							savePlaylist(expPlaylist, fname);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id_);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dorvitor.english.Audio63635.PlaylistManager.action.SAVE".equals(action)) {
				// When no playlist exists yet, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dorvitor.english.Audio63635.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before queuing, so a CANCEL reaches a task that onHandleIntent
		// is still running; the intent is passed on and later hits the empty CANCEL branch.
		if (intent != null && "com.dorvitor.english.Audio63635.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null)
				store.state = TaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Requests the service stop; onDestroy then cancels any task still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
