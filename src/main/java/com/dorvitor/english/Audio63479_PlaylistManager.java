/*
 * Handles playlist work sent as intents: LOAD reads a stored playlist and drops it when it is too
 * old, EXPAND rebuilds the current playlist with tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. IntentService delivers queued intents to onHandleIntent
 * one after another on a worker thread, while CANCEL is intercepted in onStartCommand on the main
 * thread and reaches the running job through volatile fields. Every status is stored in a field
 * and in shared preferences, so the static query methods can read it from any context. Outcomes
 * are sent as broadcasts, and EXPAND and SAVE act on the static current playlist, which LOAD or
 * setCurrentPlaylist must set beforehand.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63479_PlaylistManager extends IntentService {
	
	/**
	 * Both the preferences file for the status and the prefix of the four action strings;
	 * onHandleIntent matches actions exactly, so callers must send the ACTION_ constants.
	 */
	public  final static String PREFS_NAME 						   	  = "com.dorvitor.english.Audio63479.PlaylistManager";
	public  final static String KEY_STATUS     					   	  = "com.dorvitor.english.PlaylistManager.extra.STATUS";  // 2 textual keys
	public  final static String KEY_FILENAME   					   	  = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
	public  final static String KEY_MAX_AGE_MILLISECS 			      = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  final static String KEY_FILES_RES_ID 		   			  = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";			  // 4 Resource IDs
	public  final static String KEY_TITLES_RES_ID 		   			  = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	public  final static String KEY_DESCRIPTIONS_RES_ID 	   		  = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  final static String KEY_TRACK_TYPES_RES_ID 		   		  = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  final static String KEY_SAVE_AFTER_EXPANDING  			  = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   // 1 boolean key
    public  final static String KEY_PLAYLIST_ID  					  = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";            // 1 textual key
	public  final static String BROADCAST_NAME 						  = "com.dorvitor.english.Audio63479.PlaylistManager.broadcast";
	public  final static String ACTION_LOAD    					   	  = PREFS_NAME + ".action.LOAD";
	public  final static String ACTION_EXPAND  						  = PREFS_NAME + ".action.EXPAND";
	public  final static String ACTION_SAVE    					   	  = PREFS_NAME + ".action.SAVE";
	public  final static String ACTION_CANCEL  						  = PREFS_NAME + ".action.CANCEL";
	public  final static String BROADCAST_PLAYLIST_LOADED 		  	  = BROADCAST_NAME + ".PLAYLIST_LOADED";
	public  final static String BROADCAST_PLAYLIST_NOT_LOADED     	  = BROADCAST_NAME + ".PLAYLIST_NOT_LOADED";
	public  final static String BROADCAST_PLAYLIST_SAVED 		  	  = BROADCAST_NAME + ".PLAYLIST_SAVED";
	public  final static String BROADCAST_PLAYLIST_EXPANDED 	   	  = BROADCAST_NAME + ".PLAYLIST_EXPANDED";
	public  final static String BROADCAST_ERROR   					   = BROADCAST_NAME + ".ERROR";
	/**
	 * Written only when CANCEL arrives on the main thread and read on the worker thread, hence
	 * volatile; it is never cleared for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent status from setStatus; error and NOT_LOADED broadcasts copy its name so
	 * receivers learn why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it survives between service instances and is visible to other classes; LOAD and
	 * EXPAND replace it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist
	
	
	public Audio63479_PlaylistManager() {
		super("Audio63479_PlaylistManager");
	} // constructor Audio63479_PlaylistManager
	
	
	/**
	 * Gives back a playlist only when the stored timestamp passes the age check; every other case
	 * returns null with the reason in status. Example: maxAge 3,600,000 ms and a timestamp
	 * 7,200,000 ms before the start give DELTA 7,200,000 > maxAge, so STALE. A timestamp in the
	 * future makes DELTA negative and also counts as stale, while maxAge of zero or less disables
	 * the check.
	 */
	private Playlist loadPlaylist(String theFilename, long maxAge) {
		Playlist aPlaylist = null;
		loader = new PlaylistStore();
		if (loader != null) {
			try {
				final long START_MILLISECS = System.currentTimeMillis();
				loader.load(this, theFilename);
				// When the store reports a cancel no status is set here; LOADING remains until
				// onHandleIntent records CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long DELTA_MILLISECS = START_MILLISECS - loader.timestamp;
					if (maxAge > 0 && (DELTA_MILLISECS < 0 || DELTA_MILLISECS > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						aPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return aPlaylist;
	} // loadPlaylist
	
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	} // setCurrentPlaylist
	
	
	/**
	 * Only a save that completes reaches SAVED and PLAYLIST_SAVED; a null playlist, a null or
	 * empty filename, or an IOException end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist thePlaylist, String theFilename) {
		if (thePlaylist != null && theFilename != null && !"".equals(theFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing this saving store in loader together with status SAVING is what makes
			// onDestroy leave it uncancelled.
			loader = new PlaylistStore(thePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, theFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent aBroadcastIntent = new Intent();
				aBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				aBroadcastIntent.putExtra(KEY_FILENAME, theFilename);
				this.sendBroadcast(aBroadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(theFilename, null);
	} // savePlaylist
	
	
	/**
	 * Updates the field and the "STATUS" preference; commit writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", theStatus.name());
				editor.commit();
			}
		}
	} // setStatus
	
	
	private void broadcastError(String theFilename, String theId) {
		Intent aBroadcastIntent = new Intent();
		aBroadcastIntent.setAction(BROADCAST_ERROR);
		aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		aBroadcastIntent.putExtra(KEY_STATUS, status.name());
		if (theFilename != null) {
			aBroadcastIntent.putExtra(KEY_FILENAME, theFilename);
		}
		if (theId != null) {
			aBroadcastIntent.putExtra(KEY_PLAYLIST_ID, theId);
		}
		this.sendBroadcast(aBroadcastIntent);
	} // broadcastError
	

	static boolean isExpanding(ContextWrapper thisContext) {
		return readStatus(thisContext) == PlaylistStatus.EXPANDING;
	} // isExpanding
	
	
	static boolean isLoadingOrExpanding(ContextWrapper thisContext) {
		PlaylistStatus aStatus = readStatus(thisContext);
		return aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING;
	} // isLoadingOrExpanding
	
	
	static boolean isSavingOrExpanding(ContextWrapper thisContext) {
		PlaylistStatus aStatus = readStatus(thisContext);
		return aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING;
	} // isSavingOrExpanding
	
	
	private static PlaylistStatus readStatus(ContextWrapper thisContext) {
		PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = thisContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String aStatusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			aStatus = PlaylistStatus.valueOf(aStatusStr);
		}
		return aStatus;
	} // readStatus
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	} // onCreate
	
	
	/**
	 * On destroy, pending or running loads and expansions are marked cancelled, except the store
	 * while status is SAVING, so a save in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading (if loading)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = TaskState.CANCELLED;
		}
		// Cancel expanding (if expanding)
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	} // onDestroy
	
	
	@Override
	protected void onHandleIntent(Intent theIntent) {
		if (theIntent != null) {
			final String ACTION = theIntent.getAction();
			if (ACTION_LOAD.equals(ACTION)) {
				setStatus(PlaylistStatus.LOADING);
				String aFilename = theIntent.getStringExtra(KEY_FILENAME);
				final long MAX_AGE_MILLISECONDS = theIntent.getLongExtra(KEY_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((aFilename == null || "".equals(aFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(aFilename, null);
				} else {
					Playlist aPlaylist = loadPlaylist(aFilename, MAX_AGE_MILLISECONDS);
					// The load counts as cancelled if the CANCEL flag is set, the store reports
					// cancelled, or a builder left from an earlier expansion was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(aFilename, null);
					} else if (aPlaylist != null) {
						if (aPlaylist != null) {
							Intent aBroadcastIntent = new Intent();
							aBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = aPlaylist;
							aBroadcastIntent.putExtra(KEY_FILENAME, aFilename);
							this.sendBroadcast(aBroadcastIntent);
						}
					} else {
						Intent aBroadcastIntent = new Intent();
						aBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						aBroadcastIntent.putExtra(KEY_STATUS, status.name());
						aBroadcastIntent.putExtra(KEY_FILENAME, aFilename);
						this.sendBroadcast(aBroadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(ACTION)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist aPlaylist = currentPlaylist;
				if (aPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String anId = aPlaylist.getId();
					// Each of the four array ids has to be supplied; an absent extra reads as 0,
					// which getStringArray cannot resolve as a resource.
					int aFilesId = theIntent.getIntExtra(KEY_FILES_RES_ID, 0);
					int aTitlesId = theIntent.getIntExtra(KEY_TITLES_RES_ID, 0);
					int aDescriptionsId = theIntent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					int aTrackTypesId = theIntent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					String aFilename = theIntent.getStringExtra(KEY_FILENAME);
					// A null filename is not equal to the empty string, so DO_SAVE may be true for
					// it; savePlaylist then refuses the null name and reports ERROR_SAVING.
					final boolean DO_SAVE = (!"".equals(aFilename)) && theIntent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, 
					                                                                                       false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylist.getId());
						return;
					} else if (aPlaylist != null) {
						Resources aResources = this.getResources();
						if (aResources != null) {
							// The builder takes the current playlist's id, name and description
							// and appends tracks from the four parallel arrays; its result
							// replaces the local reference.
							expander = new PlaylistBuilder(aPlaylist.getId(), aPlaylist.getName());
							if (expander != null) {
								String[] aFilesArray = aResources.getStringArray(aFilesId);
								String[] aTitlesArray = aResources.getStringArray(aTitlesId);
								String[] aDescriptionsArray = aResources.getStringArray(aDescriptionsId);
								String[] aTrackTypesArray = aResources.getStringArray(aTrackTypesId);
								aPlaylist = expander.
									setDescription(aPlaylist.getDescription()).
									addTracks(aFilesArray, aTitlesArray, aDescriptionsArray, aTrackTypesArray).
									build();
							} else {
								aPlaylist = null;
							}
						} else {
							aPlaylist = null;
						}
					}
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, anId);
					} else if (aPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (aPlaylist != null) {
							Intent aBroadcastIntent = new Intent();
							aBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is made current before EXPANDED goes out, and any
							// requested save follows, so its SAVED or error broadcast arrives
							// after EXPANDED.
							currentPlaylist = aPlaylist;
							aBroadcastIntent.putExtra(KEY_PLAYLIST_ID, aPlaylist.getId());
							this.sendBroadcast(aBroadcastIntent);
						}
						if (DO_SAVE) {
							savePlaylist(aPlaylist, aFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, anId);
					}
				}
			} else if (ACTION_SAVE.equals(ACTION)) {
				setStatus(PlaylistStatus.SAVING);
				String aFilename = theIntent.getStringExtra(KEY_FILENAME);
				savePlaylist(currentPlaylist, aFilename);
			} else if (ACTION_CANCEL.equals(ACTION)) {
				// Cancelling is handled in onStartCommand
			}
		}
	} // onHandleIntent
	
	
	/**
	 * Called on the main thread before the intent joins the queue, so CANCEL can act on a job
	 * already running on the worker thread; stopSelf then brings on onDestroy.
	 */
	@Override
	public int onStartCommand (Intent theIntent, int flags, int startID) {
		if (theIntent != null) {
			final String ACTION = theIntent.getAction();
			if (ACTION_CANCEL.equals(ACTION)) {
				cancelled = true;
				if (loader != null) {
					loader.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is passed to super as well and queued, so it later reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(theIntent, flags, startID);
	} // onStartCommand
	
	
} // Audio63479_PlaylistManager
