/*
 * Runs as an IntentService that loads, expands and saves one shared playlist, handling LOAD,
 * EXPAND and SAVE intents one at a time on its worker thread and reporting each outcome by
 * broadcast. A successful load or expansion is kept in the static currentPlaylist. EXPAND reads
 * that playlist as its input and SAVE writes it to a file, so both need an earlier successful LOAD
 * or EXPAND in the same process. Each state change goes through setStatus, which also stores it in
 * private SharedPreferences so the static is...Expanding queries can read it from any context. A
 * CANCEL intent is acted on in onStartCommand as soon as it arrives, by flagging the service and
 * any running store or builder as cancelled.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63630_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared with the static accessors and outlives any one service instance
	 * while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * A new store is made for each load or save; it is kept in a field so onStartCommand and
	 * onDestroy, which run on the main thread, can mark the running store cancelled.
	 */
	private volatile PlaylistStore playlistStore;
	/**
	 * Only EXPAND sets this, but LOAD checks it too, so a builder cancelled during an earlier
	 * expansion in this instance makes a later load report CANCELLED_LOADING.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends in a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it,
	 * while the static queries read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio63630_PlaylistManager() {
		//Call the super IntentService constructor with the name for the worker thread
		super("Audio63630_PlaylistManager");
	}

	/**
	 * Returns null until a load or expansion has succeeded in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//Load the stored playlist from a file, unless it is older than maxAge
	private Playlist loadPlaylist(String name, long maxAge) {

		Playlist pl = null;

		// A fresh store per call, so the cancel check in onHandleIntent looks at the store used
		// for this load.
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, name);
				// When the store was cancelled, status is left unchanged and null is returned; a
				// failed store gives ERROR_LOADING.
				if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
					long version = playlistStore.timestamp;
					long diff = now - version;
					// With the default maxAge of 86400000 ms (24 hours), a timestamp 25 hours old
					// gives diff 90000000, which exceeds maxAge, so the status is STALE and null
					// is returned; a timestamp in the future (diff < 0) is also stale, and a
					// maxAge of zero or less turns the check off.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfexp) {
				//No persisted version exists yet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioexp) {
				ioexp.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		// Null for every outcome but FRESH; the caller tells them apart by the status set here.
		return pl;

	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}


	/**
	 * Writes pl to the named file and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String name) {

		// The empty branch sends invalid input straight to the error steps after the else.
		if (pl==null || name==null || "".equals(name)) {
		}
		else {

			setStatus(PlaylistStatus.SAVING);

			playlistStore = new PlaylistStore(pl);
			if (playlistStore == null) {
				return;
			}

			try {

				playlistStore.save(this, name);
				// SAVED is stored before the broadcast, so a receiver that queries the status
				// already sees it.
				setStatus(PlaylistStatus.SAVED);

				//Broadcast that the playlist has been saved
				do {
					Intent broadcast = new Intent();
					broadcast.setAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", name);
					sendBroadcast(broadcast);
				} while (false);

				// Returning here skips the error steps below, which only invalid input and an
				// IOException reach.
				return;

			}
			catch (IOException ioexp) {
				//fall through
				ioexp.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}


	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast the
	 * caller sends next.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This preference file name must match the one getStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.Audio63630.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as CANCELLED_LOADING or ERROR_SAVING, so
		// receivers can tell which step failed.
		broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Reads the persisted status, so any component can call it without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (
			status==PlaylistStatus.LOADING
		||
			status==PlaylistStatus.EXPANDING
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (
			status==PlaylistStatus.SAVING
		||
			status==PlaylistStatus.EXPANDING
		);
	}

	/**
	 * Gives UNKNOWN when nothing has been stored; valueOf needs the stored text to be an enum
	 * constant name, which holds because setStatus writes status.name().
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.dorvitor.english.Audio63630.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {

		// A store that is saving is left alone, so stopping the service does not cut off a save in
		// progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = TaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();

	}

	/**
	 * Runs on the worker thread, one intent at a time; the action string chooses LOAD, EXPAND,
	 * SAVE or CANCEL, which does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null){

			final String action = intent.getAction();

			if("com.dorvitor.english.Audio63630.PlaylistManager.action.LOAD".equals(action)) {

				//Load the playlist
				setStatus(PlaylistStatus.LOADING);
				do {
					String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// The default maxAge of 86400000 ms is one day.
					long maxAge = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
					if (filename != null && !"".equals(filename)) {
						Playlist pl = loadPlaylist(filename, maxAge);
						// Cancellation takes priority over a loaded result, so a playlist read
						// before the cancel arrived is dropped and currentPlaylist stays as it
						// was.
						if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
							//Cancelled - report it as an error
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if (pl != null) {
							//Success
							do {
								if (pl != null) {
									Intent broadcast = new Intent();
									broadcast.setAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is set before the broadcast, so
									// receivers calling getCurrentPlaylist see the new one.
									setCurrentPlaylist(pl);
									broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
									sendBroadcast(broadcast);
								}
							} while(false);
						}
						else {
							//Failure
							do {
								Intent broadcast = new Intent();
								broadcast.setAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
								broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
								broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							} while(false);
						}
					}
					else {
						// A missing or empty filename never reaches the store.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} while (false);

			}
			else if("com.dorvitor.english.Audio63630.PlaylistManager.action.EXPAND".equals(action)) {

				//Expand the playlist using string-array resources that describe the track sequence
				setStatus(PlaylistStatus.EXPANDING);
				do {

					// EXPAND builds on whatever LOAD or an earlier EXPAND left here; if there is
					// nothing, it fails at once.
					Playlist originalPlaylist = getCurrentPlaylist();

					if (originalPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						break;
					}

					String playlistId = originalPlaylist.getId();
					int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					int detailsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

					// A null filename passes the empty-string test; with the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPl = null;

					// Catches a CANCEL that arrived before building began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.getId());
						break;
					}
					else if (originalPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							playlistExpander = new PlaylistBuilder(originalPlaylist.getId(), originalPlaylist.getName());
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] details = res.getStringArray(detailsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The result gets the original id, name and description, then the
								// tracks given by the four arrays.
								expandedPl = playlistExpander
										.setDescription(originalPlaylist.getDescription())
										.addTracks(files, titles, details, trackTypes)
										.build();
							}
						}

					}
					// Checked again after building, because a CANCEL can arrive on the main thread
					// while the builder runs.
					if (cancelled || (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						break;
					}
					else if (expandedPl != null) {
						//Success
						setStatus(PlaylistStatus.EXPANDED);
						do {
							if (expandedPl != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPl);
								broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPl.getId());
								sendBroadcast(broadcast);
							}
						} while(false);
						// The save starts only after PLAYLIST_EXPANDED has gone out, so receivers
						// see that broadcast before PLAYLIST_SAVED or the error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPl, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} while(false);

			}
			else if("com.dorvitor.english.Audio63630.PlaylistManager.action.SAVE".equals(action)) {

				//Store an already loaded (or expanded) playlist in file persistence
				setStatus(PlaylistStatus.SAVING);
				do {
					// savePlaylist sets SAVING again, and it reports ERROR_SAVING when no playlist
					// has been loaded or expanded yet.
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
				} while (false);

			}
			else if("com.dorvitor.english.Audio63630.PlaylistManager.action.CANCEL".equals(action)) {

				//Cancellation is handled in onStartCommand
			}

		}

	}


	/**
	 * Runs on the main thread for every start request, so a CANCEL takes effect while an earlier
	 * intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		//Called every time a Intent is passed to this IntentService
		if (intent != null && "com.dorvitor.english.Audio63630.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			//Cancel processing current intent
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


}
