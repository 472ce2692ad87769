package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a playlist on one worker thread, one intent at a
 * time, and reports each outcome by broadcast. Actions use this class's own prefix, and its status
 * lives in its own preference file.
 */
public class Audio63622_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance of this service and outlives a destroyed instance
	 * in the same process. Replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;		// Currently loaded or expanded playlist object.
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistBuilder expander;		// A single instance of PlaylistBuilder, used to expand a loaded playlist
	private volatile PlaylistStore storage;			// A single instance of PlaylistStore, used to load or save a playlist file
	/**
	 * Never reset once set, so later intents handled by this instance are all treated as
	 * cancelled.
	 */
	private volatile boolean cancelled;				// Set during onStartCommand if the service is "cancelled" by a client
	
	/**
	 * In-memory copy used by broadcasts. setStatus also mirrors it to preferences for the static
	 * checkers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio63622_PlaylistManager() {
		super("Audio63622_PlaylistManager");
	}

	// ----- Getters/setters/checkers -----
	// ----- (These access and modify instance variables from different threads) -----
	
	// Get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the store reports cancelled or failed, the file is stale, missing or
	 * unreadable. Except for the cancelled case, the matching status is set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeDiffMsec) {
		Playlist pl = null;
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);	// Read the playlist file -- may throw FileNotFoundException
				
				// Nothing to deserialize if loading was cancelled or failed
				if (storage.isCancelled()) {
					
				} else if (storage.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With the default max age of 86400000 ms (24 h), a file stamped 25 h ago
					// gives 90000000 > 86400000, so it is STALE.
					long tsDiff = now - storage.timestamp;
					// With a positive max age, a playlist that is older than that (or dated in the future) is "stale". Otherwise, deserialize it.
					if (maxAgeDiffMsec > 0 && (tsDiff < 0 || tsDiff > maxAgeDiffMsec)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						pl = storage.getPlaylist(this);	// Deserialize the stored playlist
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	// Set the current playlist
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	// Save the given playlist under the given filename and then update state and fire off a broadcast
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (pl != null && filename!= null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStore(pl);
			if (storage == null) {
				return;
			}
			try {
				// Save it to disk
				storage.save(this, filename);
				
				// Assuming no-error, reset status and fire off a Broadcast alerting client that the playlist has been saved
				this.setStatus(PlaylistStatus.SAVED);
				Intent bca = new Intent();
				bca.setAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bca.addCategory(Intent.CATEGORY_DEFAULT);
				bca.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bca);
				return;
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		// Reached on bad input or an IOException. The error broadcast may carry a null filename.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * @param status Status to write to PlaylistManager's status and persist 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Persist the status to our preferences
		SharedPreferences prefs = this.getSharedPreferences("com.dorvitor.english.Audio63622.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcast that an error has occurred, along with the current status
	private void broadcastError(String filename, String playlistId) {
		Intent bca = new Intent();
		bca.setAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.ERROR");
		bca.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers must call setStatus before this.
		bca.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bca.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bca.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bca);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dorvitor.english.Audio63622.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	// ----- Overrides -----
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel a pending or running load, unless a save is in progress
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
			this.storage.state = TaskState.CANCELLED;
		}
		
		// Cancel a pending or running expansion
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Status goes to LOADING before any input checks, so even a bad filename is reported
			// as a change from LOADING.
			if ("com.dorvitor.english.Audio63622.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				// Load the parms available (in this method) from the service parms
				final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// Zero or a negative value turns off the stale check in loadPlaylist.
				final long maxAgeDiff = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					// Try to load the playlist and then broadcast the result
					final Playlist pl = this.loadPlaylist(filename, maxAgeDiff);
					// Any cancellation takes precedence over a loaded playlist: the current
					// playlist is kept and CANCELLED_LOADING is reported.
					if (!cancelled && (this.storage == null || !this.storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent bca = new Intent();
								bca.setAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bca.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers of PLAYLIST_LOADED see the new
								// playlist.
								Audio63622_PlaylistManager.setCurrentPlaylist(pl);
								bca.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(bca);
							}
						} else {
							Intent bca = new Intent();
							bca.setAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bca.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							bca.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", this.status.name());
							bca.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(bca);
						}
						
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.dorvitor.english.Audio63622.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist pl = Audio63622_PlaylistManager.getCurrentPlaylist();
				String id = null;
				if (pl != null) {
					id = pl.getId();
					
					// Load the parms available (in this method) from the service parms
					final int fileResId 		= intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId 		= intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId 		= intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId 	= intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename 		= intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// A null filename still yields true here. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING after EXPANDED.
					final boolean saveAfter		= !"".equals(filename) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Try to expand the playlist and then broadcast the result
					Playlist epl = null;
					Resources resources = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, pl.getId());
						return;

					} else if (pl != null) {
						resources = this.getResources();
						if (resources != null) {
							this.expander = new PlaylistBuilder(pl.getId(), pl.getName());
							if (this.expander != null) {
								// The track arrays are read before the builder is configured
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								epl = this.expander.
									setDescription(pl.getDescription()).
									addTracks(
										files,
										titles,
										descriptions,
										trackTypes
										).
									build();
							}
						}
					}
					
					// A cancellation flagged during the build takes precedence over any result
					// built.
					if (cancelled || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else {
						if (epl != null) {
							this.setStatus(PlaylistStatus.EXPANDED);	
							
							if (epl != null) {
								Intent bca = new Intent();
								bca.setAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bca.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers of PLAYLIST_EXPANDED see the
								// expanded playlist.
								Audio63622_PlaylistManager.setCurrentPlaylist(epl);
								bca.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", epl.getId());
								this.sendBroadcast(bca);
							}

							// Runs after the EXPANDED broadcast. Status then moves on to SAVED or
							// ERROR_SAVING.
							if (saveAfter) {
								this.savePlaylist(epl, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, id);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, id);
				}
			} else if ("com.dorvitor.english.Audio63622.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio63622_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));				
			} else if ("com.dorvitor.english.Audio63622.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Runs on the main thread as soon as the intent arrives, not after the queued work that
		// onHandleIntent is doing.
		if (intent != null && "com.dorvitor.english.Audio63622.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Cancel any existing loading or expanding operation plus stop the service.
			this.cancelled = true;
			if (this.storage != null) {
				this.storage.state = TaskState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Ends the service, so onDestroy runs and also cancels any pending task.
			stopSelf();
		}		
		// The CANCEL intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
