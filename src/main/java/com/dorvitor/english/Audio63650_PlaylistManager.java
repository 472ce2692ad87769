/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Results go into a static playlist that getPlaylist exposes to the rest of the process. Each step
 * records a PlaylistStatus both in a field and in a private SharedPreferences file, where the
 * static is… checks read it. Each outcome is sent as a broadcast. CANCEL is caught in
 * onStartCommand on the main thread, and the worker checks the flag it sets after each step.
 * EXPAND needs a playlist already stored.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current playlist and
 * reports the progress through broadcasts.
 */
public class Audio63650_PlaylistManager extends IntentService {

	/**
	 * Currently loaded (or expanded) main playlist.
	 */
	private static Playlist playlist;

	/**
	 * Volatile since the running PlaylistStore task can be cancelled
	 * from another thread of this service.
	 */
	volatile private PlaylistStore playlistFile;
	
	/**
	 * Volatile since the running PlaylistBuilder task can be cancelled
	 * from another thread of this service.
	 */
	volatile private PlaylistBuilder expander;
	
	/**
	 * Set once a cancel has been requested, since the cancelled state of
	 * playlistFile or expander alone is not enough to track it.
	 */
	volatile private boolean cancelled;
	
	/**
	 * Last status set by any of the threads of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio63650_PlaylistManager() {
		super("Audio63650_PlaylistManager");
	}
	
	/**
	 * Retrieves the currently loaded playlist or null if it is not available
	 */
	static Playlist getPlaylist() {
		// Static, so it outlives each service instance; null until setPlaylist stores one.
		return playlist;
	}

	/**
	 * Returns the stored playlist only when the file loads without cancel or failure and is fresh.
	 * Every other path returns null and leaves the reason in status. A millisecs of zero or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long millisecs) {
		
		Playlist playlist = null;

		// Kept in the field, not a local, so onStartCommand and onDestroy can cancel the running
		// load.
		playlistFile = new PlaylistStore();
		if (playlistFile != null) {
			try {
				// First check whether the file is stale or not
				long now = System.currentTimeMillis();
				// now is taken before the load, so time spent loading does not add to the file's
				// age.
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// With the default limit of 86400000 ms, a file stamped 90000000 ms before now
					// is over the limit, so it is STALE and null is returned. A stamp later than
					// now gives a negative diff and is also stale.
					long diff = now - playlistFile.timestamp;
					if (millisecs > 0L && (diff < 0L || diff > millisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// and set the playlist (that is done in onHandleIntent)
					}
				} else {
					// A cancelled load also lands here as ERROR_LOADING; onHandleIntent replaces
					// that with CANCELLED_LOADING when it sees the cancel.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio63650_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * On success status moves from SAVING to SAVED and PLAYLIST_SAVED is sent. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		
		// Save that playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStore(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction("com.dorvitor.english.Audio63650.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * The field is set first, then the name is written with commit, which writes before returning.
	 */
	private void setStatus(PlaylistStatus value) {
		
		this.status = value;

		// Save status to shared preferences...
		SharedPreferences sp = getSharedPreferences("com.dorvitor.english.Audio63650.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", value.name());
				ed.commit();
			}
		}
	
    }
	
	/**
	 * The STATUS extra comes from the status field, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.dorvitor.english.Audio63650.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);		
	}
	
	/**
	 * These checks read the persisted status, not the field, so any component with a
	 * ContextWrapper can use them without a handle on the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.dorvitor.english.Audio63650.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		// Otherwise returns unknown
		return status;
	}

	// ========================================================================
	// Overridden methods from IntentService
	// ========================================================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	/**
	 * Unless a save is in progress, the store task is marked CANCELLED through its state field.
	 * The builder is cancelled in every status.
	 */
	@Override
	public void onDestroy() {

		// If the status is saving, do not let anyone kill the file task
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			String action = intent.getAction();
			// MAX_AGE_MILLISECS defaults to 86400000 ms; zero or less skips the age check.
			if ("com.dorvitor.english.Audio63650.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = "";
				filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

				long maxdiff_ms = intent.getLongExtra(
						"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					// Error loading the playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					playlist = loadPlaylist(filename, maxdiff_ms);
					// Checked after the load, so a CANCEL that arrived meanwhile wins over any
					// result, even a loaded playlist.
					if (cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// if it is a cancel, report it as such
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.dorvitor.english.Audio63650.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// calling getPlaylist gets the new one.
							Audio63650_PlaylistManager.setPlaylist(playlist);
							intent2.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
					} else {
						
						Intent intent2 = new Intent();
						intent2.setAction("com.dorvitor.english.Audio63650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent2);
					}
				}

			} else if ("com.dorvitor.english.Audio63650.PlaylistManager.action.EXPAND".equals(action)) {

				// Rebuilds the static playlist from four string-array resources given by id,
				// keeping its id, name and description.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio63650_PlaylistManager.playlist;
				Playlist playlist2 = null;
				String playlistId = null;
				
				if (playlist != null) {
					
					playlistId = playlist.getId();
					
					// Each id defaults to 0 when absent and is passed to getStringArray unchanged,
					// so all four must be supplied.
					int filesId = intent
							.getIntExtra(
									"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesId = intent
							.getIntExtra(
									"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsId = intent
							.getIntExtra(
									"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesId = intent
							.getIntExtra(
									"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					boolean savePlaylist = false;
					// Save after expanding only if the file name is not empty
					String filename = intent
							.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
						savePlaylist = intent
								.getBooleanExtra(
										"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

					if (cancelled) {
						
						// The user cancelled the expanding operation before even starting
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;

					} else if (playlist != null) {
						
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before building, so a CANCEL on the main thread
							// can reach it while build runs.
							expander = new PlaylistBuilder(playlist.getId(), playlist
									.getName());
							if (expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r
										.getStringArray(descriptionsId);
								String[] trackTypes = r
										.getStringArray(trackTypesId);
								
								playlist2 = expander
										.setDescription(playlist.getDescription())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();								
							}
						}
				
					}

					// Checked again after building, since CANCEL can arrive while the builder
					// runs. The static playlist is then left unchanged.
					if (cancelled || (expander != null && expander.isCancelled())) {
					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist2 != null) {					
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist2 != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.dorvitor.english.Audio63650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped in before PLAYLIST_EXPANDED is sent and before any save.
							Audio63650_PlaylistManager.setPlaylist(playlist2);
							intent2.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist2.getId());
							sendBroadcast(intent2);
						}
					
						// Finally save the cached file (if enabled)
						if (savePlaylist)
							savePlaylist(playlist2, filename);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.dorvitor.english.Audio63650.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			}
			
		}
		
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts while onHandleIntent
	 * is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.dorvitor.english.Audio63650.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Cancel any running task and stop the service
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}		
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
				
			}
		}
		// The CANCEL intent still goes to super and is queued; onHandleIntent has no branch for
		// its action, so nothing more happens there.
		return super.onStartCommand(intent, flags, startId);
	}

}
