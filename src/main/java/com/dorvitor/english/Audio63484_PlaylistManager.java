package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on a worker
 * thread. CANCEL is acted on in onStartCommand, on the main thread, so it can interrupt work that
 * is already running.
 */
public class Audio63484_PlaylistManager extends IntentService {
	// Track the current playlist
	private static Playlist currentPlaylist;

	// Tasks, for whole or partial cancellation or shutdown
	private volatile PlaylistStore store;
	/**
	 * Volatile because onStartCommand reads these from the main thread while onHandleIntent
	 * assigns them on the worker thread.
	 */
	private volatile PlaylistBuilder expander;

	// Track task state
	private volatile boolean cancelled;

	// Track the current status (from the service's perspective)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63484_PlaylistManager() {
		super("Audio63484_PlaylistManager");
	}


	// Tell current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Tell whether playlist is in the process of being expanded (intended for the view)
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the status persisted by setStatus, so it works without a service instance and
		// keeps the last value written, even after the service stops.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Load a playlist from the given file and return it, validated according
	// to max age in milliseconds
	private Playlist loadPlaylist(final String fname, final long maxAgeMillis) {
		long ageMillis;
		Playlist p = null;

		// Create the store
		store = new PlaylistStore();
		if (store == null) {
			return p;
		}

		try {
			// Take note of current time, for use in validating playlist
			long now = System.currentTimeMillis();

			// Read the playlist (the task can be cancelled in one of the
			// subroutines)
			store.load(this, fname);

			// Nothing to return if the task was cancelled or the file was
			// not fully read
			if (store.isCancelled() || store.isFailed()) {
				p = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else {
				// Validate the file's age, unless no max age is given
				ageMillis = now - store.timestamp;
				// A max age of zero or less turns the check off. A negative age (file time later
				// than now) counts as stale. With the 86400000 ms default, a file written 25 hours
				// ago is stale and no playlist is returned.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// The playlist is taken from the store only when the file passed the age
					// check.
					p = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException ex) {
			// Must stay before the IOException catch: it is a subclass, and Java rejects a
			// subclass catch placed after its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	// Set the current playlist
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	// Save a playlist to the given file
	private void savePlaylist(final Playlist p, final String fname) {
		// Make sure we have all we need...
		if (p == null || fname == null || "".equals(fname)) {
			// Status is set before broadcastError because the error intent carries the current
			// status field.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}

		// Create the store
		setStatus(PlaylistStatus.SAVING);
		store = new PlaylistStore(p);
		if (store == null) {
			return;
		}

		try {
			// Have the store save the file (the task can be cancelled in one of the
			// subroutines)
			store.save(this, fname);

			// Tell the view and the world that the playlist has been saved
			setStatus(PlaylistStatus.SAVED);
			Intent saveIntent = new Intent();
			saveIntent.setAction("com.dorvitor.english.Audio63484.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fname);
			sendBroadcast(saveIntent);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		}
	}

	// Set our (internal) status and store it in the shared preferences
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		// Set in memory first, so broadcastError reports it even if the preferences cannot be
		// written.
		this.status = status;

		prefs = getSharedPreferences("com.dorvitor.english.Audio63484.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		// commit writes before returning, so readStatus sees the new value as soon as this call
		// ends.
		editor.commit();
	}

	// Broadcast an error based upon the current status
	private void broadcastError(final String fname, final String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dorvitor.english.Audio63484.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (fname != null) {
			errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fname);
		}
		if (id != null) {
			errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(errorIntent);
	}

	// Get our status from the shared preferences
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = cw.getSharedPreferences("com.dorvitor.english.Audio63484.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws on a name that is not a constant, so renaming a PlaylistStatus
				// constant breaks reading a previously stored value.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write is not marked cancelled on shutdown.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		int resId;
		int titleResId;
		int descResId;
		int trackTypeResId;
		String[] fnArray;
		String[] titleArray;
		String[] descArray;
		String[] trackTypeArray;

		Playlist p = null;
		Resources res;

		if (workIntent == null) {
			return;
		}

		// Get inputs from the intent
		String action = workIntent.getAction();

		if ("com.dorvitor.english.Audio63484.PlaylistManager.action.LOAD".equals(action)) {
			// Tell the view
			setStatus(PlaylistStatus.LOADING);

			// Get inputs from the intent
			String fname = workIntent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
			// Defaults to one day: 24 × 60 × 60 × 1000 = 86400000 ms.
			long maxAgeMillis = workIntent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (fname == null || "".equals(fname)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fname, null);
			}
			else {
				// Load the playlist (this task can be cancelled)
				p = loadPlaylist(fname, maxAgeMillis);
				// cancelled is set by onStartCommand on the main thread. The store's own state
				// covers a cancel that reached it during the read.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					// If loading the playlist was cancelled, send an error message and do not take
					// any further action
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fname, null);
				}
				else if (p != null) {
					if (p != null) {
						// Tell the world a new playlist has been fully loaded
						Intent loadingIntent = new Intent();
						loadingIntent.setAction("com.dorvitor.english.Audio63484.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a full load, and before the
						// broadcast, so receivers calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(p);
						loadingIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fname);
						sendBroadcast(loadingIntent);
					}
				}
				else {
					// Tell the world a new playlist has not been loaded
					Intent loadingIntent = new Intent();
					loadingIntent.setAction("com.dorvitor.english.Audio63484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					// It is ERROR_LOADING when the read was incomplete without an exception.
					loadingIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
					loadingIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fname);
					sendBroadcast(loadingIntent);
				}
			}
		}
		else if ("com.dorvitor.english.Audio63484.PlaylistManager.action.EXPAND".equals(action)) {
			String sourceUrl = null;
			boolean saveAfterExpanding = false;

			// Bail out if we cannot get the current playlist
			setStatus(PlaylistStatus.EXPANDING);
			p = currentPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else {
				// Kept apart from p so error broadcasts can still name the source playlist after p
				// is set to null.
				sourceUrl = p.getId();
			}

			// Get inputs from the intent
			resId = workIntent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
			titleResId = workIntent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
			descResId = workIntent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypeResId = workIntent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fname = workIntent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
			// A null filename passes this check. If the flag is set, savePlaylist then reports
			// ERROR_SAVING.
			if (!"".equals(fname)) {
				saveAfterExpanding = workIntent.getBooleanExtra(
						"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			// This task can be cancelled
			if (cancelled) {
				// If the expansion was cancelled, send an error message
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.getId());
				return;
			}
			// Otherwise, expand the playlist, bailing out where necessary if any
			// critical element is missing
			else if (p == null || (res = getResources()) == null
					|| (expander = new PlaylistBuilder(p.getId(), p.getName())) == null) {
				p = null;
			}
			else {
				// expander was assigned in the condition above before building, so a CANCEL
				// arriving now can reach it through onStartCommand.
				fnArray = res.getStringArray(resId);
				titleArray = res.getStringArray(titleResId);
				descArray = res.getStringArray(descResId);
				trackTypeArray = res.getStringArray(trackTypeResId);

				// The loaded playlist's id, name and description, with the resource tracks
				p = expander.setDescription(p.getDescription())
						.addTracks(fnArray, titleArray, descArray, trackTypeArray)
						.build();
			}

			// The task may have been cancelled while expanding
			if (cancelled || (expander != null && expander.isCancelled())) {
				// If the expansion was cancelled, send an error message and do not take
				// any further action
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Checked before p, so a cancelled expansion never replaces the current playlist
				// even if build returned one.
				broadcastError(null, sourceUrl);
			}
			else if (p != null) {
				// Otherwise, tell the view the playlist is expanded and ready
				setStatus(PlaylistStatus.EXPANDED);

				if (p != null) {
					// Tell the world
					Intent loadingIntent = new Intent();
					loadingIntent.setAction("com.dorvitor.english.Audio63484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(p);
					loadingIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", p.getId());
					sendBroadcast(loadingIntent);
				}

				// Save the file if so instructed
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast. The status then moves on to SAVING, and
					// then to SAVED or ERROR_SAVING.
					savePlaylist(p, fname);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceUrl);
			}
		}
		else if ("com.dorvitor.english.Audio63484.PlaylistManager.action.SAVE".equals(action)) {
			// Tell the view
			setStatus(PlaylistStatus.SAVING);

			// Save the playlist to the indicated file
			savePlaylist(currentPlaylist, workIntent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.dorvitor.english.Audio63484.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If intent is our cancel intent, stop all activity
		if (intent != null && "com.dorvitor.english.Audio63484.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Never reset in this class, so later LOAD and EXPAND intents handled by this instance
			// report cancellation.
			cancelled = true;
			if (store != null) {
				store.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to super below and queued. onHandleIntent does
			// nothing with it.
			this.stopSelf();
		}

		// Continue with usual processing
		return super.onStartCommand(intent, flags, startId);
	}
}
