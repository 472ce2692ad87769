/*
 * Runs playlist jobs off the main thread as a queued IntentService. LOAD reads a playlist file
 * through PlaylistStore and checks its age. EXPAND rebuilds the current playlist with tracks from
 * four string-array resources through PlaylistBuilder. SAVE writes the current playlist to a file.
 * Outcomes are sent as broadcasts, the last loaded or expanded playlist sits in a static field
 * that EXPAND and SAVE read, and each status change is written to shared preferences so the static
 * isExpanding, isLoadingOrExpanding and isSavingOrExpanding checks can read progress from other
 * components.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63643_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every caller of getCurrentPlaylist and setCurrentPlaylist and
	 * survives between service instances; only a successful LOAD or EXPAND replaces it here.
	 */
	private	static Playlist						currentPlaylist;
	
	/**
	 * Fields for the store and builder of the running job; volatile because the main thread
	 * cancels them in onStartCommand and onDestroy while the worker thread uses them.
	 */
	private	volatile PlaylistStore				store;
	private	volatile PlaylistBuilder			expander;
	/**
	 * Last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
	 * its name.
	 */
	private	volatile PlaylistStatus				status 					= PlaylistStatus.UNKNOWN;
	/**
	 * Raised only by a CANCEL intent and never reset in this class, so all later checks in the
	 * same instance see cancellation.
	 */
	private	volatile boolean					cancelled;
	
	/* INTENT ACTIONS */
	
	private	static final String 				ACTION_LOAD 		= 
												"com.dorvitor.english.Audio63643.PlaylistManager.action.LOAD";
	private	static final String 				ACTION_EXPAND 		= 
												"com.dorvitor.english.Audio63643.PlaylistManager.action.EXPAND";
	private	static final String 				ACTION_SAVE 		= 
												"com.dorvitor.english.Audio63643.PlaylistManager.action.SAVE"; 
	private	static final String 				ACTION_CANCEL		= 
												"com.dorvitor.english.Audio63643.PlaylistManager.action.CANCEL";
	
	/* INTENT BROADCASTS */
	
	private	static final String					BROADCAST_PLAYLIST_SAVED =
												"com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private	static final String					BROADCAST_PLAYLIST_LOADED =
												"com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private	static final String					BROADCAST_PLAYLIST_NOT_LOADED =
												"com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private	static final String					BROADCAST_PLAYLIST_EXPANDED =
												"com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private	static final String					BROADCAST_ERROR = 
												"com.dorvitor.english.Audio63643.PlaylistManager.broadcast.ERROR";
	
	/* SHARED PREFERENCES */
	
	private	static final String					SHARED_PREF_FILE_NAME = 
												"com.dorvitor.english.Audio63643.PlaylistManager";
	/**
	 * Key for the enum name written by setStatus and read by readStatus.
	 */
	private	static final String					SHARED_PREF_STATUS = "STATUS";
												

	/* INTENT EXTRAS */
	
	private static final String 				EXTRA_FILENAME 		= 
												"com.dorvitor.english.PlaylistManager.extra.FILENAME";
	/**
	 * Unlike the actions, broadcasts and preference file, the extra keys contain no Audio63643
	 * part.
	 */
	private static final String 				EXTRA_MAX_AGE_MILLISECS = 
												"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras name the string arrays EXPAND hands to addTracks as files,
	 * titles, descriptions and track types, in that order.
	 */
	private static final String 				EXTRA_FILES_RES_ID	= 
												"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
	private static final String 				EXTRA_TITLES_RES_ID	= 
												"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	private static final String 				EXTRA_DESCRIPTIONS_RES_ID = 
												"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String 				EXTRA_TRACK_TYPES_RES_ID = 
												"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String 				EXTRA_SAVE_AFTER_EXPANDING = 
												"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private	static final String					EXTRA_PLAYLIST_ID =
												"com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
	private	static final String					EXTRA_STATUS =
												"com.dorvitor.english.PlaylistManager.extra.STATUS";

	
	/**
	 * Returns the playlist last stored by LOAD, EXPAND or setCurrentPlaylist, or null if none has
	 * been stored.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio63643_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns a playlist only when loaded and fresh. Otherwise returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled load leaves status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		long	fileAge;
		long	now;
		
		// Each load gets a new store, held in the field so a CANCEL during the load can mark it.
		store = new PlaylistStore();
		
		if (store != null) {
			try {
				// Taken before loading, so load time does not add to the file's age.
				now = System.currentTimeMillis();
				
				store.load(this, fileName);
				
				// On cancellation the status is left as LOADING, which onHandleIntent then turns
				// into CANCELLED_LOADING.
				if(store.isCancelled() || store.isFailed()) {
					if(store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				fileAge = now - store.timestamp;
				
				// Zero or a negative maxAgeMillisecs disables the age check. Example: limit
				// 86400000 and a timestamp 100000000 ms before now give fileAge 100000000, which
				// exceeds the limit, so STALE; a timestamp ahead of now gives a negative age, also
				// STALE.
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only a file that passes the age check is turned into a playlist; a stale one
					// yields null.
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				
			} catch (FileNotFoundException e) {
				// NOT_FOUND is kept apart from other read errors; this catch must stay before the
				// IOException one because it is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}

	/**
	 * Called in this class after a successful load or expand, before the matching broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio63643_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null file name or an empty one leads to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			
			if (store != null) {
				try {
					store.save(this, fileName);
					// SAVED is stored before broadcasting, so receivers checking
					// isSavingOrExpanding no longer see SAVING.
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
					// Skips the shared failure path below; an IOException from save falls through
					// to it.
					return;
				}
				catch (IOException e) { 
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Sets the field and the preference together; commit writes synchronously, so a readStatus
	 * from another component sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts ERROR with the current status name, so the status must be set first; file name
	 * and playlist id go in only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * Check if the PlaylistManager is currently expanding a playlist.
	 * 
	 * @param context
	 * @return true if expanding; false otherwise
	 */
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the PlaylistManager is currently loading or expanding a playlist.
	 *
	 * @param context
	 * @return true if loading or expanding is in progress; false otherwise
	 */
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if the PlaylistManager is currently saving or expanding a playlist.
	 *
	 * @param context
	 * @return true if saving or expanding is in progress; false otherwise
	 */
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the PlaylistManager's status as stored in the shared preferences.
	 * 
	 * @param context
	 * @return Most recently stored status of the PlaylistManager, or UNKNOWN.
	 */
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		
		prefs = context.getSharedPreferences(
				SHARED_PREF_FILE_NAME, MODE_PRIVATE);
		
		// Without a stored key the result stays UNKNOWN; a stored string that is not an enum
		// constant name makes valueOf throw IllegalArgumentException.
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio63643_PlaylistManager() {
		super("Audio63643_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; any other pending or running store has its state
		// set to CANCELLED.
		if (status != PlaylistStatus.SAVING) {		
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so store and expander belong to
		// the job now running.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before validating the file name, so a rejected request also shows
				// as loading for a moment.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// Checked after loadPlaylist because a CANCEL may arrive during the load; the
					// flag, a cancelled store or a cancelled builder each turn the outcome into
					// CANCELLED_LOADING.
					if (!cancelled &&
					    (store == null || !store.isCancelled()) &&
					    (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so PLAYLIST_LOADED receivers read the new
								// playlist through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}		
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					// A null or empty file name gives ERROR_LOADING without creating a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the request ends in ERROR_EXPANDING, with neither
				// file name nor id in the broadcast.
				final Playlist playlist = getCurrentPlaylist();
				String playlistId;
				
				if (playlist != null) {
					playlistId = playlist.getId();
					// A missing resource-id extra reads as 0.
					final int filesIntExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesIntExtra = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsIntExtra = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesIntExtra = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, since "".equals(null) is false, so the
					// save flag is read and savePlaylist then rejects the null name with
					// ERROR_SAVING; an empty name forces false.
					final boolean saveAfterExpanding = 
						(!"".equals(fileName) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

					Playlist newPlaylist = null;
					
					// A CANCEL already received is reported at once, and the method returns before
					// getResources or the builder is used.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else if (playlist == null) {
					}	
					else {
						final Resources resources = getResources();
						
						if (resources != null) {
							// The new playlist takes the current one's id, name and description
							// plus the tracks from the four arrays.
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesIntExtra);
								final String[] titles = resources.getStringArray(titlesIntExtra);
								final String[] descriptions = resources.getStringArray(descriptionsIntExtra);
								final String[] trackTypes = resources.getStringArray(trackTypesIntExtra);
					
								newPlaylist = expander.
										setDescription(playlist.getDescription()).
										addTracks(files, titles,
										descriptions, trackTypes).
										build();
							}
						}
					}
					
					// Checked after building because onStartCommand can cancel the builder while
					// build runs; cancellation is reported ahead of success or failure.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// A null result, also when getResources returned null, becomes
						// ERROR_EXPANDING.
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							// Status moves to EXPANDED and, if a save follows, on to SAVING and
							// then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so PLAYLIST_EXPANDED receivers see the
								// expanded playlist through getCurrentPlaylist.
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
								sendBroadcast(broadcastIntent);
							}
					
							// The save uses the file name from the EXPAND intent.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, fileName);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input; invalid input replaces this with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	    	// Runs on the main thread before queuing, so a cancel reaches the job now running
	    	// instead of waiting behind it.
	    	if (ACTION_CANCEL.equals(action)) {
	    		// Read by the worker thread in onHandleIntent; volatile makes the change visible
	    		// there.
	    		cancelled = true;
	    		if (store != null) {
					store.state = TaskState.CANCELLED;	    			
	    		}
	    		if (expander != null) {
	    			expander.cancel();	    		
	    		}
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();	    		
	    	}
	    }
	    
	    // The CANCEL intent is still queued by IntentService, and onHandleIntent does nothing for
	    // that action.
	    return super.onStartCommand(intent, flags, startId);
	}

}
