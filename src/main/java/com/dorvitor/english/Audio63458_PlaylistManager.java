/*
 * Serves playlist LOAD, EXPAND and SAVE requests in turn on the IntentService worker thread, with
 * onHandleIntent branching on the intent action. A successfully loaded or expanded playlist goes
 * into a static field, and later EXPAND and SAVE requests act on that playlist. Every step goes
 * through setStatus, which keeps the status in a field and in SharedPreferences, where the static
 * query helpers read it. Results are announced by broadcasts. CANCEL is handled early in
 * onStartCommand, which sets a flag and cancels the active store or builder so that the worker
 * reports a cancelled status.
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
 * An {@link IntentService} subclass for handling asynchronous requests able to load playlists from,
 * expand them, and save playlists to, files.
 * <p>
 * The current status is kept in {@link SharedPreferences} so that clients can query it; results
 * are reported through broadcasts.
 * </p>
 * 
 * @see SharedPreferences
 */
public class Audio63458_PlaylistManager extends IntentService {


	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, which is why it is
	 * volatile; only CANCEL sets it, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;


	/**
	 * Static so it survives the service stopping when its queue drains; LOAD and EXPAND replace it
	 * on success, while EXPAND and SAVE read it.
	 */
	private static Playlist  currentPlaylist;


	/**
	 * The store of the current load or save, held in a field so that the main thread can mark it
	 * cancelled from onStartCommand or onDestroy.
	 */
	private volatile PlaylistStore fileStore;


	/**
	 * Last status given to setStatus; broadcasts read it for EXTRA_STATUS, so it has to be set
	 * before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Builder of the most recent EXPAND, kept so it can be cancelled; the LOAD branch also treats
	 * its cancelled state as a cancel.
	 */
	private volatile PlaylistBuilder expander;

	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio63458_PlaylistManager() {
		super("Audio63458_PlaylistManager");
	}
	
	
/**
 * Loads the playlist stored in <var>filename</var>, unless it is older than <var>maxAgeMillis</var>
 * (when that is positive).
 * 
 * @param filename
 * @param maxAgeMillis
 * @return the loaded playlist, or null
 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// When the store reports cancelled right after load, null is returned and the status is
		// left as the caller set it; a failed store sets ERROR_LOADING.
		long     now = 0L;
		long     then = 0L;
		Playlist playlist = null;
		// Put in the field before loading begins, so a CANCEL during the load can reach this
		// store.
		fileStore = new PlaylistStore();
		if (fileStore != null) {
			try {
				// The time is read before loading, so the age is taken from when the load started.
				now = System.currentTimeMillis();
				fileStore.load(this,  filename);
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					if (fileStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
						// The age of the saved data. For example, now = 200,000,000 and timestamp
						// = 50,000,000 give 150,000,000, beyond one day (86,400,000), so the
						// status becomes STALE; a timestamp later than now gives a negative age
						// and is also STALE.
						then = now - fileStore.timestamp;
						// If maxAgeMillis is zero or negative, the age check is skipped.
						if ((maxAgeMillis > 0) && ((then < 0) || (then > maxAgeMillis))) {
							// Too old, or saved at a time later than now
							setStatus(PlaylistStatus.STALE);
							return null;
						}
				}
				// The playlist is only obtained once the cancel, failure and age checks have
				// passed.
				playlist = fileStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	
	/**
	 *
	 * Class-static accessor for {@link #currentPlaylist}.
	 * <p>
	 * A new Playlist could be either loaded or expanded.
	 * </p>
	 *
	 * @return {@link #currentPlaylist}
	 * 
	 * @see #loadPlaylist(String, long)
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is given a playlist.
		return currentPlaylist;
	}

	
	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// onHandleIntent calls this after a successful load or expand, before sending the
		// broadcast.
		Audio63458_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
		// error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The field holds this store while the status is SAVING, the state in which onDestroy
			// leaves the store running.
			fileStore = new PlaylistStore(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				// The status is persisted before the broadcast so that receivers calling getStatus
				// see SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(Audio63458_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(Audio63458_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
				// Falls through to the error broadcast below
			}
		}
		// Reached when the guard fails or save throws an IOException; a null filename is simply
		// omitted from the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	// Records the status and persists it so that it can be read from outside this Service
	private void setStatus(PlaylistStatus status) {
		// The field is updated first so broadcasts sent right afterwards report this same status.
		this.status = status;
		// commit() writes the Editor's changes to disk synchronously
		SharedPreferences prefs = getSharedPreferences(Audio63458_PlaylistManager.NOTIFICATION, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved as the enum constant name; getStatus converts it back with valueOf, which
				// throws IllegalArgumentException for a name no longer in the enum.
				editor.putString(Audio63458_PlaylistManager.STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status field, plus the filename and playlist id only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(Audio63458_PlaylistManager.BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(Audio63458_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			statusIntent.putExtra(Audio63458_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra(Audio63458_PlaylistManager.EXTRA_PLAYLIST_ID , playlistId);
		}
		sendBroadcast(statusIntent);
	}

	
	// CONVENIENCE static status-related methods
	static boolean isExpanding(ContextWrapper context) {
		// Based on the persisted status, so callers outside this service can check it while the
		// worker is busy.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// True during a LOAD or an EXPAND, judged from the persisted status.
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// True during a SAVE or an EXPAND; an EXPAND can end with a save.
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
/**
 * Since the status is changed from this Service, the 'SharedPreferences' are used to 
 * externalize and make the current status accessible.
 * 
 * @param context
 * @return the current status
 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when there are no preferences or no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio63458_PlaylistManager.NOTIFICATION, MODE_PRIVATE);
		String statusKey = Audio63458_PlaylistManager.STATUS;
		if ((prefs != null) && (prefs.contains(statusKey))) {
			// Turns the stored name from setStatus back into its enum constant.
			status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Want to keep around during the SAVE process
		if ((status != PlaylistStatus.SAVING) && (fileStore != null) && ((fileStore.isPending() || (fileStore.isRunning())))) {
			fileStore.state = TaskState.CANCELLED;
		}
		// A builder that has finished is not cancelled.
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String     action;
		Playlist   playlist;
		String[]   files;
		String[]   descriptions, titles;
		String[]   types;
		
		// A null intent is ignored: the status does not change and nothing is broadcast.
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true throughout the load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The limit is one day when the extra is absent; zero or less accepts any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result, so a playlist loaded just as
					// CANCEL arrived is dropped and not made current.
					if ((this.cancelled) || 
						  ((fileStore != null) && (fileStore.isCancelled())) || 
						  ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(Audio63458_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before broadcasting, so receivers that
							// call getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							playlistLoadedIntent.putExtra(Audio63458_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(Audio63458_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(Audio63458_PlaylistManager.EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(Audio63458_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// A missing or empty filename becomes ERROR_LOADING, reported through the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set even when there is no current playlist; it is then replaced by
				// ERROR_EXPANDING below.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					String id = playlist.getId();
					// Each id refers to a string array resource; 0 is used when the extra is
					// missing.
					int filesResId = intent.getIntExtra(Audio63458_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio63458_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio63458_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio63458_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio63458_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// The save flag is only read for a non-empty filename; savePlaylist still
					// turns a null filename into ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(Audio63458_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checking here means a request cancelled while it was queued never touches
					// the resources.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// The builder takes the current id and name, copies the description
							// and owner, and adds tracks from the four arrays; it is stored first
							// so CANCEL can cancel it mid-build.
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							if (expander == null) {
								playlist = null;
							} else {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(trackTypesResId);
								playlist = expander.
											setDescription(playlist.getDescription()).
											setOwner(playlist.getOwner()).
											addTracks(files, titles, descriptions, types).
							    			build();
							}
						}
					}
					// Checked again after the build, so a cancelled expand neither becomes current
					// nor is saved.
					if ((this.cancelled) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						// EXPANDED comes before the broadcast and any save; the save then moves
						// the status to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(Audio63458_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							playlistExpandedIntent.putExtra(Audio63458_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(playlistExpandedIntent);
						}
						// The save runs within this request, using the filename given with EXPAND.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);	
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist nothing is built, and the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the playlist made current by the last LOAD or EXPAND; when that is
				// null the result is ERROR_SAVING.
				playlist = getCurrentPlaylist();
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio63458_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);	
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand()
			}
		}
	}
	
	
	// A CANCEL request is acted on here at once, instead of waiting behind the queued work.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before the superclass queues the intent
		// for the worker.
		int result;
		String     action;
			
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set before the store and builder are cancelled, so the worker sees a
				// cancel whichever of these it checks first.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, which onHandleIntent then ignores;
		// it also returns the start mode.
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}
	

	/**
	 * Serves as the SharedPreferences file name and as the prefix of the action and broadcast
	 * strings.
	 */
	static private final String NOTIFICATION   =   "com.dorvitor.english.Audio63458.PlaylistManager";
	static public final String ACTION_CANCEL   =   NOTIFICATION + ".action.CANCEL";
	static public final String ACTION_EXPAND   =   NOTIFICATION + ".action.EXPAND";
	static public final String ACTION_LOAD     =   NOTIFICATION + ".action.LOAD" ;
	static public final String ACTION_SAVE     =   NOTIFICATION + ".action.SAVE" ;
	
	/**
	 * One day (24 hours) in milliseconds, default value use for 'EXTRA_MAX_AGE_MILLISECS'.
	 */
	static public final long   DAY_IN_MILLISECONDS     = 1000 * 60 * 60 * 24; // millisecs * seconds * minutes * hours
	/**
	 * Derived from NOTIFICATION; receivers must register for these exact action strings.
	 */
	static public final String BROADCAST_ERROR         = NOTIFICATION + ".broadcast.ERROR";
	static public final String BROADCAST_PLAYLIST_EXPANDED = NOTIFICATION + ".broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_LOADED = NOTIFICATION + ".broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = NOTIFICATION + ".broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_SAVED = NOTIFICATION + ".broadcast.PLAYLIST_SAVED";
	/**
	 * Extra keys share one fixed prefix that does not come from NOTIFICATION.
	 */
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_FILENAME          = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_FILES_RES_ID      = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_PLAYLIST_ID       = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS            = "com.dorvitor.english.PlaylistManager.extra.STATUS";
	static public final String EXTRA_TITLES_RES_ID     =     "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * Preference key written by setStatus and read by getStatus.
	 */
	private final static String STATUS   =   "STATUS";


}
