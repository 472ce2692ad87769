/*
 * Keeps one playlist in a static field and, on LOAD, EXPAND, SAVE and CANCEL intents, reads it
 * from a file, rebuilds it from string-array resources or writes it out, broadcasting the result
 * with the status name and a filename or playlist ID. IntentService runs work intents in order on
 * its worker thread through onHandleIntent. onStartCommand sees CANCEL first, on the main thread,
 * so it can flag and cancel the store or builder in use. Status lives in a volatile field mirrored
 * to a private SharedPreferences key for the static checks. EXPAND relies on a current playlist
 * set earlier by LOAD or setCurrentPlaylist.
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

public class Audio63624_PlaylistManager extends IntentService {

	// Data

	private volatile PlaylistStore store;  // Loads/saves pre-built playlists.

	private volatile PlaylistBuilder expander;  // Builds the expanded playlist from resources.

	/**
	 * Volatile because the main thread writes it and the worker thread reads it; nothing here
	 * resets it, so it stays true for this instance.
	 */
	private volatile boolean cancelled;  // Set by CANCEL intent.

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Use setter to update status in SharedPreferences. 

	/**
	 * One playlist for every instance and for callers of the static accessors: EXPAND reads it,
	 * and each successful LOAD or EXPAND overwrites it.
	 */
	private static Playlist currentPlaylist;  // static: one Playlist at a time.
	
	// Getters, setters.
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio63624_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * commit returns only after the write, so a readStatus call right after sees this status; a
	 * single key is shared by all actions, holding only the newest status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.dorvitor.english.Audio63624.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// Constructor.
	
	public Audio63624_PlaylistManager() {
		super("Audio63624_PlaylistManager");
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
	}	

    /**
     * Called on the main thread per start request, ahead of the queued work, which is how CANCEL
     * can stop an intent already running in onHandleIntent; super still queues every intent,
     * CANCEL too.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		
    		if ("com.dorvitor.english.Audio63624.PlaylistManager.action.CANCEL".equals(action)) {
    			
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
			// Skipped while status is SAVING, so a save in progress is not cancelled when the
			// service is destroyed.
			store.state = TaskState.CANCELLED;
		}
		// Cancel an expand in progress.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * LOAD, EXPAND and SAVE each send at least one broadcast, an EXPAND that also saves sends two,
	 * and CANCEL sends none from here.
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
			if ("com.dorvitor.english.Audio63624.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// Read file and max acceptable age from intent.
				final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms equals 24 × 60 × 60 × 1000; a value of zero or below
				// disables the age check in loadPlaylist.
				final long max_age_ms = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // One day.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Runs on the worker thread and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
				// leaves LOADING when the store was cancelled but not failed.
				inputBuffer = loadPlaylist(filename, max_age_ms);
				// May have been cancelled.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Tested before the result, so a playlist read just before CANCEL is discarded
					// and currentPlaylist is not changed.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (inputBuffer != null) {
					outputBuffer = inputBuffer;
					if (outputBuffer != null) {
						// Notify recipient which playlist was loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replace current playlist with loaded one.
						currentPlaylist = outputBuffer;
						broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
						// The field is set before sending, so a receiver that calls
						// getCurrentPlaylist gets the loaded playlist; status remains FRESH.
						sendBroadcast(broadcastIntent);
					}
				} else {  // inputBuffer == null
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This gives the reason: STALE, NOT_FOUND, ERROR_LOADING or FRESH with a null
					// read.
					broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.dorvitor.english.Audio63624.PlaylistManager.action.EXPAND".equals(action)) {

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
					// For example FILENAME "" yields 0 even with the flag set, while a missing
					// FILENAME with the flag set yields 1 and savePlaylist then fails on the null
					// name with ERROR_SAVING.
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
						// Tested again after building, since a CANCEL from the main thread may
						// land during addTracks or build.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (outputBuffer != null) {
						// A requested save then moves status to SAVING and on to SAVED or
						// ERROR_SAVING, so EXPANDED is the final status only without a save.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify recipient of success in expanding playlist.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replace current playlist with expanded playlist.
						currentPlaylist = outputBuffer;
						broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", outputBuffer.getId());
						sendBroadcast(broadcastIntent);
						// Save playlist to file, as caller requested.
						if (savePlaylistBroadcast != 0)  savePlaylist(outputBuffer, filename);
					} else {  // outputBuffer == null
						// Reached when getResources or build produced nothing and outputBuffer
						// stayed null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {  // no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorvitor.english.Audio63624.PlaylistManager.action.SAVE".equals(action)) {

				// ACTION_SAVE

				setStatus(PlaylistStatus.SAVING);			
				// Save playlist to file.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorvitor.english.Audio63624.PlaylistManager.action.CANCEL".equals(action)) {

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
		broadcastIntent.setAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken at send time, so each caller sets its error status before calling;
		// receivers use this name to tell which action failed.
		broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)  broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)  broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores the new PlaylistStore in the field before the load starts, so CANCEL and onDestroy on
	 * the main thread can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist p = null;
		
		store = new PlaylistStore();
		if (store != null) {
			try {
				// Compare the stored timestamp against the maximum age.
				final long now = System.currentTimeMillis();
				// A missing file raises FileNotFoundException, caught before the broader
				// IOException, so it reports NOT_FOUND instead of ERROR_LOADING.
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					// now was taken before the load, so load time does not add to the age.
					final long age_millisecs = now - store.timestamp;
					// Under the one-day default, a timestamp 90,000,000 ms old gives 90,000,000 >
					// 86,400,000, so STALE with a null result; a timestamp in the future gives a
					// negative age and is STALE too.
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
	 * Needs a non-null playlist and a non-empty filename; on success it broadcasts PLAYLIST_SAVED
	 * and returns, and any other path, an IOException from save included, ends in ERROR_SAVING and
	 * an ERROR broadcast with the filename.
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
				broadcastIntent.setAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * EXPANDING is treated as loading here and as saving in isSaving, so all three checks are true
	 * during an expand.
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
	 * Gives UNKNOWN when no status was stored; a stored string matching no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.dorvitor.english.Audio63624.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

}
