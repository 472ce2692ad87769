/*
 * Loads, expands and saves one playlist held in a static field, driven by LOAD, EXPAND, SAVE and
 * CANCEL intents, and reports outcomes as broadcasts carrying the status name and a filename or
 * playlist ID. Work intents run one at a time in onHandleIntent on the IntentService worker
 * thread. CANCEL is also caught in onStartCommand on the main thread, so it can stop work already
 * under way. Each status change goes both to a volatile field and to a private SharedPreferences
 * entry, which the static is* checks read. EXPAND needs a current playlist, set first by LOAD or
 * setCurrentPlaylist.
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

public class Audio63623_PlaylistManager extends IntentService {

	// Data

	private volatile PlaylistStore store;  // Loads/saves pre-built playlists.

	private volatile PlaylistBuilder expander;  // Builds the expanded playlist from resources.

	/**
	 * Set on the main thread and read on the worker thread, hence volatile; once true it stays
	 * true for this service instance.
	 */
	private volatile boolean cancelled;  // Set by CANCEL intent.

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Use setter to update status in SharedPreferences. 

	/**
	 * Shared by all instances and by callers of the static accessors; EXPAND reads it as its
	 * source, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;  // static: one Playlist at a time.
	
	// Getters, setters.
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio63623_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another context right after sees this
	 * value; the one key holds the latest status of whichever action ran last.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.dorvitor.english.Audio63623.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// Constructor.
	
	public Audio63623_PlaylistManager() {
		super("Audio63623_PlaylistManager");
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
	}	

    /**
     * Runs on the main thread for each start request, so a CANCEL here takes effect while
     * onHandleIntent is still busy with an earlier intent; every intent, CANCEL included, is still
     * handed to super and queued.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		
    		if ("com.dorvitor.english.Audio63623.PlaylistManager.action.CANCEL".equals(action)) {
    			
    			cancelled = true;
    			
    			// Stop any IO in progress.
    			if (store != null)  store.state = TaskState.CANCELLED;
    			if (expander != null)  expander.cancel();
    			
    			// Stop this service.
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel a load in progress.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			// While status is SAVING the store is left alone, so destroying the service does not
			// cut off a save under way.
			store.state = TaskState.CANCELLED;
		}
		// Cancel an expand in progress.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Each LOAD, EXPAND or SAVE ends in at least one broadcast, and an EXPAND that saves sends
	 * two; CANCEL sends none here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		int savePlaylistBroadcast = 0;  // Set when the caller asks to save after expanding.
		
		if (intent != null) {
			
			// For processing saved playlists.
			Playlist inputBuffer, outputBuffer;
			
			final String action = intent.getAction();
			
			// ACTION_LOAD
			// Loads a previously saved Playlist.
			if ("com.dorvitor.english.Audio63623.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// Read file and max acceptable age from intent.
				final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000; zero or less turns the age check off in
				// loadPlaylist.
				final long max_age_ms = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // One day.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Blocks on the worker thread and leaves status FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING if the store was cancelled without failing.
				inputBuffer = loadPlaylist(filename, max_age_ms);
				// May have been cancelled.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation outranks a successful read, so a playlist loaded just before
					// CANCEL is dropped and currentPlaylist keeps its old value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (inputBuffer != null) {
					outputBuffer = inputBuffer;
					if (outputBuffer != null) {
						// Notify recipient which playlist was loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replace current playlist with loaded one.
						currentPlaylist = outputBuffer;
						broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
						// currentPlaylist is replaced before this is sent, so a receiver calling
						// getCurrentPlaylist gets the loaded playlist; status stays FRESH.
						sendBroadcast(broadcastIntent);
					}
				} else {  // inputBuffer == null
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells the receiver why: STALE, NOT_FOUND or ERROR_LOADING. It is FRESH if
					// loadPlaylist returned null.
					broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.dorvitor.english.Audio63623.PlaylistManager.action.EXPAND".equals(action)) {

				// ACTION_EXPAND

				setStatus(PlaylistStatus.EXPANDING);
				
				outputBuffer = null;
				inputBuffer = currentPlaylist;
				if (inputBuffer != null) {
					final String playlist_id = inputBuffer.getId();
					// Get resource IDs from caller.
					final int filesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// Worked cases: FILENAME "" gives 0 whatever the flag is; a missing FILENAME
					// with the flag true gives 1, and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					savePlaylistBroadcast = "".equals(filename) ? 0 :
						intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
					// May have been cancelled first.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputBuffer.getId()); // source
						return;
					} else {
						final Resources r = getResources();
						if (r != null) {
							expander = new PlaylistBuilder(inputBuffer.getId(), inputBuffer.getName());
							if (expander != null) {
								// Read resources into buffers.
								final String[] files = r.getStringArray(filesResID);
								final String[] titles = r.getStringArray(titlesResID);
								final String[] descriptions = r.getStringArray(descriptionsResID);
								final String[] types = r.getStringArray(typesResID);
								// Build the expanded playlist, copying the source playlist's metadata.
								outputBuffer = expander
									.addTracks(files, titles, descriptions, types)
									.build();
							}
						}
					}
					
					// May have been cancelled.
					if (cancelled || (expander != null && expander.isCancelled())) {
						// Checked again after the build because a CANCEL on the main thread can
						// arrive while addTracks or build runs.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (outputBuffer != null) {
						// With a save requested, status moves on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED stays the last status only when no save
						// follows.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify recipient of success in expanding playlist.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replace current playlist with expanded playlist.
						currentPlaylist = outputBuffer;
						broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", outputBuffer.getId());
						sendBroadcast(broadcastIntent);
						// Save playlist to file, as caller requested.
						if (savePlaylistBroadcast != 0)  savePlaylist(outputBuffer, filename);
					} else {  // outputBuffer == null
						// Reached when getResources or build gave nothing, so outputBuffer stayed
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {  // no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorvitor.english.Audio63623.PlaylistManager.action.SAVE".equals(action)) {

				// ACTION_SAVE

				setStatus(PlaylistStatus.SAVING);			
				// Save playlist to file.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorvitor.english.Audio63623.PlaylistManager.action.CANCEL".equals(action)) {

				// ACTION_CANCEL

				// Handled in onStartCommand.
			}
			
		}
	}
	
	/**
	 * Broadcast an error with the current status and only the non-null fields.
	 * 
	 * @param filename Name of file (load/save)
	 * @param playlist_id ID of the playlist being expanded.
	 */
	private void broadcastError(String filename, String playlist_id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read when the intent is sent, so every caller sets the error status first;
		// receivers tell the failed action apart by this name.
		broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)  broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)  broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * A new store is put in the field before loading, so CANCEL or onDestroy on the main thread
	 * can reach it.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist p = null;
		
		store = new PlaylistStore();
		if (store != null) {
			try {
				// Compare the stored timestamp against the maximum age.
				final long now = System.currentTimeMillis();
				// FileNotFoundException is caught ahead of the general IOException, giving
				// NOT_FOUND rather than ERROR_LOADING for a missing file.
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					// now was read before the load, so time spent loading is not counted in the
					// age.
					final long age_millisecs = now - store.timestamp;
					// With the default one-day limit, a timestamp 90,000,000 ms before now gives
					// an age of 90,000,000 > 86,400,000, so STALE and a null result; a timestamp
					// after now gives a negative age, also STALE.
					if (max_age_millisecs > 0L && (age_millisecs < 0L || age_millisecs > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; success sends
	 * PLAYLIST_SAVED and returns, while every other path, an IOException from save included, falls
	 * through to ERROR_SAVING and an ERROR broadcast with the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(p);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify recipient of success.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Status checks, read from SharedPreferences.
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored string naming no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.dorvitor.english.Audio63623.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

}
