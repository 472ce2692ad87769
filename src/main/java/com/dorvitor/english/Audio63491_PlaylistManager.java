/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and announces each result by broadcast. Each status change is stored in a field and also
 * committed to SharedPreferences, so the static helpers can check progress from any context. LOAD
 * reads a stored playlist through PlaylistStore and accepts it only within a maximum age. EXPAND
 * rebuilds the current playlist with PlaylistBuilder from four string-array resources and can then
 * save it, and SAVE writes the current playlist. LOAD and EXPAND set the static current playlist
 * that EXPAND and SAVE read, while CANCEL is caught in onStartCommand and sets volatile flags that
 * the worker checks.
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
 * This service handles the loading, expanding and saving of playlists.
 * 
 * The Expand action builds the tracks of the current playlist from four string-array
 * resources (filenames, titles, descriptions and track types) whose resource ids are
 * passed with the Intent.
 * 
 * Save will write this to file.
 */
public class Audio63491_PlaylistManager extends IntentService {
	// The playlist that was loaded or expanded last.
	private static Playlist currentPlaylist = null;
	
	/**
	 * Last status set by setStatus; the error and NOT_LOADED broadcasts copy its name. It is
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Store for the latest load or save, replaced on each call so that a CANCEL affects only the
	 * task in progress.
	 */
	private volatile PlaylistStore storage = null;
	/**
	 * Builder for the latest expand, kept so that onStartCommand and onDestroy can stop it during
	 * a build.
	 */
	private volatile PlaylistBuilder expander = null;
	/**
	 * Set by a CANCEL in onStartCommand and not cleared within this instance, so it stays set for
	 * any later intent this instance handles.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Actions and broadcasts use this class-specific prefix, while the extras below use the shared
	 * CATEGORY_PREFIX.
	 */
	static final String ACTION_PREFIX = "com.dorvitor.english.Audio63491.PlaylistManager.";
	static final String CATEGORY_PREFIX = "com.dorvitor.english.PlaylistManager.";

	/**
	 * Also names the SharedPreferences file that holds the persisted status.
	 */
	public static final String SERVICE_NAME = "com.dorvitor.english.Audio63491.PlaylistManager";
	
	/**
	 * Filename of the playlist that this broadcast relates to.
	 */
	static final String BROADCAST_EXTRA_FILENAME = CATEGORY_PREFIX + "extra.FILENAME";

	/**
	 * Status of the playlist manager, to be read via the extra BROADCAST_EXTRA_STATUS in case it is needed. 
	 */
	static final String BROADCAST_EXTRA_STATUS = CATEGORY_PREFIX + "extra.STATUS";

	/**
	 * Id of the playlist that an expand or error broadcast concerns.
	 */
	static final String BROADCAST_EXTRA_PLAYLIST_ID = CATEGORY_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Resource ids of the four string arrays that EXPAND reads; a missing extra reads as 0.
	 */
	private static final String INTENT_EXTRA_FILES_RES_ID = CATEGORY_PREFIX + "extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = CATEGORY_PREFIX + "extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = CATEGORY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = CATEGORY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Takes effect only when a filename extra is also supplied.
	 */
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = CATEGORY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Age limit for LOAD in milliseconds; zero or a negative value disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = CATEGORY_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	/**
	 * Handled in onStartCommand rather than in the queue, so it can act while another intent is
	 * still running.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final long   DEFAULT_MAX_AGE_MILLISECONDS = 					86400000L;	// 24 hours
	
	/**
	 * Each outgoing broadcast carries CATEGORY_DEFAULT and the extras named above.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public Audio63491_PlaylistManager() {
		// Name of the worker thread on which onHandleIntent runs.
		super("Audio63491_PlaylistManager");
	}

	/**
	 * Static, so every instance shares it and callers can read it without binding; it is null
	 * until a LOAD, EXPAND or setCurrentPlaylist sets it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only if it loaded without failure or cancellation and is young
	 * enough; otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, or leaves
	 * the status unchanged when the store was cancelled. Example: the load starts at 2,000,000 and
	 * the stored timestamp is 1,970,000, so the age is 30,000; that is FRESH under a limit of
	 * 86,400,000 but STALE under a limit of 20,000.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Kept in the field so that a CANCEL arriving during the load can flag this store.
		storage = new PlaylistStore();
		
		if (storage != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the age.
				long startLoadMillis = System.currentTimeMillis();
				
				storage.load(this, filename);

				boolean aborted = storage.isFailed();
				// This local hides the field and reflects only the store's own cancellation.
				boolean cancelled = storage.isCancelled();
				
				if (!aborted && !cancelled) {
					long ageMilliseconds = startLoadMillis - storage.timestamp;
					// A negative age, from a timestamp later than the load start, falls outside
					// the range and counts as stale.
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (aborted) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioX) {
				ioX.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it writes through a new store and broadcasts SAVED, or ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		
		if (p == null ||
			filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the store alone so the write can complete.
		setStatus(PlaylistStatus.SAVING);
		
		storage = new PlaylistStore(p);
		if (storage != null) {
			try {
				storage.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent playlistSaved = new Intent();
				playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(BROADCAST_EXTRA_FILENAME, filename);
				
				sendBroadcast(playlistSaved);
				
			} catch (IOException ioX) {
				ioX.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Persists the name under "STATUS"; commit writes synchronously, so readStatus sees the value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SERVICE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
		    	edit.putString("STATUS", newStatus.name());
		    	edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String returnCustomID) {
		Intent error = new Intent();
		error.setAction(Audio63491_PlaylistManager.BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers tell failures apart by this status name, so setStatus must run before each
		// call here.
		error.putExtra(BROADCAST_EXTRA_STATUS, status.name());

		if (filename != null) {
			error.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}

		if (returnCustomID != null) {
			error.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, returnCustomID);
		}

		sendBroadcast(error);
	}
	
	/**
	 * These checks read the persisted status, so they work from any context without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus readStatus = readStatus(context); 
	    return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus readStatus = readStatus(context); 
	    return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus s = PlaylistStatus.UNKNOWN;

	    SharedPreferences sp = context.getSharedPreferences(Audio63491_PlaylistManager.SERVICE_NAME, MODE_PRIVATE);
	    // valueOf accepts only exact PlaylistStatus constant names and throws
	    // IllegalArgumentException for any other stored string.
	    if (sp != null && sp.contains("STATUS")) {
		    s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }  
	    
	    return s;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				// The incoming filename uses the same extra key as the outgoing broadcasts.
				String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				// A playlist older than this is reported as stale.
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist loaded = loadPlaylist(filename, maxAgeMilliseconds);
					
					// loadPlaylist returns null for a failed load just as for a missing file, with
					// ERROR_LOADING; a cancelled store is reported as CANCELLED_LOADING.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (loaded != null) {
							if (loaded != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(Audio63491_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = loaded;
								playlistLoaded.putExtra(BROADCAST_EXTRA_FILENAME, filename);
								sendBroadcast(playlistLoaded);
							}
							
						} else {
							// Reached for a missing file, a load error or a stale playlist; the
							// status extra tells which one.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(Audio63491_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoaded.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(BROADCAST_EXTRA_FILENAME, filename);
							sendBroadcast(playlistNotLoaded);
						}
						
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once so that a concurrent setCurrentPlaylist cannot swap the playlist
				// during the expand.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				String returnCustomID = null;
				
				if (playlistToExpand != null) {
					// Kept so that error broadcasts can name the playlist even when the expand
					// fails.
					returnCustomID = playlistToExpand.getId();
					
					// getStringArray throws Resources.NotFoundException for an id it cannot
					// resolve, such as the default 0, so all four extras must be supplied.
					int filesResID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameForSaving = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
					
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filenameForSaving) && 
							intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
	
					if (cancelled) {
						// A CANCEL arrived through onStartCommand.
						// setStatus() will write out the value being set to SharedPreferences
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						return;
						
					} else if (playlistToExpand != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field before building so that a CANCEL during the
							// build can reach it.
							expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getName());
							
							if (expander != null) {
								String[] records = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								expandedPlaylist = expander.
										addTracks(records, titles, descriptions, trackTypes).
										build();
							}
						}	
					}
					
					// Checked again after the build, because a CANCEL can arrive while the arrays
					// are being turned into tracks.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, returnCustomID);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(Audio63491_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the current playlist before the broadcast and before any
							// save, so a later SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							
							playlistExpanded.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(playlistExpanded);
						}
						
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameForSaving);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, returnCustomID);
					}
					
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Ends in ERROR_SAVING when no playlist is current or the filename extra is
				// missing or empty.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlistToSave = currentPlaylist;
				String filenameForSaving = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filenameForSaving);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (storage != null) {
					// The store is cancelled by setting its state directly, while the builder has
					// its own cancel method.
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// The intent is still passed to super, which queues it; onHandleIntent does
				// nothing for CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
