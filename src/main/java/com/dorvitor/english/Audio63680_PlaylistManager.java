/*
 * Handles playlists in an IntentService: load, expand and save intents are processed in turn by
 * onHandleIntent on the worker thread, and each result is announced by a broadcast named after it.
 * Every step writes a PlaylistStatus to the status field and to private shared preferences, which
 * isExpanding, isLoadingOrExpanding and isSavingOrExpanding read back for other components. The
 * static currentPlaylist carries data between actions: a load fills it, an expand uses it as the
 * pattern and replaces it, and a save writes it out, so expand and save rely on an earlier load or
 * setCurrentPlaylist call. A cancel intent is handled on the main thread in onStartCommand and
 * signals the worker through volatile fields.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through broadcasts.
 */
public class Audio63680_PlaylistManager extends IntentService {
	
	/**
	 * Feeds both the preferences file name shared by setStatus and readStoredStatus and, through
	 * the constructor, the worker thread name.
	 */
	private static final String APP_NAME = 
			"Audio63680";

	/**
	 * Sent by broadcastError whenever an action fails or is cancelled; the cause is in
	 * EXTRA_STATUS, with the filename or playlist id added when known.
	 */
	private static final String BROADCAST_ERROR = 
			"com.dorvitor.english.Audio63680.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_LOADED = 
			"com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_LOADED";
			//to match with ACTION_LOAD_PLAYLIST
	private static final String BROADCAST_NOT_LOADED = 
			"com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			//to match with ACTION_LOAD_PLAYLIST, in response to situations where the playlist isn't wanted (e.g. if stale)
	private static final String BROADCAST_EXPANDED = 
			"com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			//to match with ACTION_EXPAND_PLAYLIST
	private static final String BROADCAST_SAVED = 
			"com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_SAVED";
			//to match with ACTION_SAVE_PLAYLIST

	private static final String ACTION_LOAD_PLAYLIST = 
			"com.dorvitor.english.Audio63680.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = 
			"com.dorvitor.english.Audio63680.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = 
			"com.dorvitor.english.Audio63680.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand on the main thread, so it can stop a load or expand already
	 * running on the worker thread; onHandleIntent ignores it.
	 */
	private static final String ACTION_CANCEL_PLAYLIST = 
			"com.dorvitor.english.Audio63680.PlaylistManager.action.CANCEL";

	/**
	 * The four resource-id extras name string-array resources, each read with a default of 0 and
	 * passed to addTracks in the order files, titles, descriptions, track types.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = //used in the load, expand and save actions
			"com.dorvitor.english.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";	//0 or less accepts a playlist of any age
	/**
	 * Ignored when the expand intent's filename is the empty string; otherwise the expanded
	 * playlist is saved under that filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), which receivers can map back with PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = 
			"com.dorvitor.english.PlaylistManager.extra.STATUS";

	public Audio63680_PlaylistManager() {
		// The resulting name, Audio63680_PlaylistManager, is given to the IntentService worker
		// thread.
		super(APP_NAME + "_PlaylistManager");
	}

	/**
	 * Static, so the playlist survives across service instances in the process and can be placed
	 * here before an expand or save is requested.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * with a context; the value stays as the last setStatus left it.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean isExpanding = false;
		if (readStoredStatus(cw) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * EXPANDING is counted here and in isSavingOrExpanding since an expand may replace
	 * currentPlaylist and then save it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStoredStatus(cw);
		if (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStoredStatus(cw);
		if (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}
	
	/**
	 * The preferences file name must match the one in setStatus, here
	 * "com.dorvitor.english.Audio63680.PlaylistManager". valueOf accepts only an exact PlaylistStatus
	 * constant name, which setStatus writes; with nothing stored the result is UNKNOWN.
	 */
	private static PlaylistStatus readStoredStatus(ContextWrapper cw) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		
		SharedPreferences sp = cw.getSharedPreferences(
				"com.dorvitor.english." + APP_NAME 
				+ ".PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()
				));
		}
		
		return status;
	}
	
	/**
	 * Gives back the playlist only when fresh; otherwise null, with STALE, NOT_FOUND or
	 * ERROR_LOADING left in status. The store is kept in playlistStore so a cancel request or
	 * onDestroy can mark it cancelled during load.
	 */
	private Playlist loadPlaylist(String pl_filename, long ms_max) 
	{
    	Playlist p = null;
    	playlistStore = new PlaylistStore();
    	if (playlistStore != null) {
	    	try {
	    		// Read before load so the time spent loading does not count towards the playlist's
	    		// age.
	    		long current_udt_org_millisecs = System.currentTimeMillis();
	    		playlistStore.load(
    				this, 
    				pl_filename
				);
	    		// When the store reports cancelled, no status is set here, so the caller's
	    		// LOADING remains and null is returned; failed gives ERROR_LOADING.
	    		if (!playlistStore.isCancelled() 
    				&& !playlistStore.isFailed()) {
	    			// With ms_max 86,400,000 and a timestamp three hours old, age is 10,800,000
	    			// and the playlist is fresh; one 30 hours old gives 108,000,000 and STALE.
	    			long playlist_age = current_udt_org_millisecs - playlistStore.timestamp;
	    			//a playlist from the future counts as stale
	    			if (ms_max <= 0L || (playlist_age >= 0 && playlist_age <= ms_max)) {
	    				// The playlist is only taken out of the store once it is known to be
	    				// fresh.
	    				p = playlistStore.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);	
	    			}				
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so this catch has to precede the
				// general one for a missing file to yield NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
    	return p;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename; a failed check or an IOException from
	 * save falls through to ERROR_SAVING and an error broadcast. A successful save sets SAVED,
	 * sends BROADCAST_SAVED and returns before that tail.
	 */
	private void savePlaylist(
			Playlist p,
			String filename
		) 
	{
    	if (p != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	// Stored in playlistStore so onDestroy can see it; onDestroy does not cancel a store
        	// while status is SAVING.
        	playlistStore = new PlaylistStore(
    			p
    		);
    		if (playlistStore != null) {
    			try {
					playlistStore.save(
						this, 
						filename
					);

					setStatus(PlaylistStatus.SAVED);

	    			Intent broadcast_intent = new Intent();
	    			broadcast_intent.setAction(Audio63680_PlaylistManager.BROADCAST_SAVED);
	    			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra(
						EXTRA_FILENAME, 
						filename
					);
	    			sendBroadcast(broadcast_intent);
	    			return;
				} catch (java.io.IOException ex) {
		    		ex.printStackTrace();
				}
    		} else {
    			return;
    		}
    	}   
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
	
	/**
	 * Volatile because the worker thread writes them and onStartCommand and onDestroy read them on
	 * the main thread; each refers to the most recent store or builder.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	
	private static Playlist currentPlaylist;    

	/**
	 * Once a cancel request sets it, it stays true, so every later load or expand on this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so setStatus must run first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private void setStatus(PlaylistStatus status_new) {
		status = status_new;
		SharedPreferences sp = getSharedPreferences(
				"com.dorvitor.english." + APP_NAME 
				+ ".PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sp != null) {
			Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(
						"STATUS", 
						status_new.name()); //persisted so other components can query the status
				// commit is synchronous, so the stored status is written before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(Audio63680_PlaylistManager.BROADCAST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast_intent.putExtra(
					EXTRA_FILENAME, 
					filename
				);	    
		}
		if (playlist_id != null) {
			broadcast_intent.putExtra(
					EXTRA_PLAYLIST_ID, 
					playlist_id
				);	    
		}
		sendBroadcast(broadcast_intent);
	}

    @Override
    public void onCreate()
    {
    	super.onCreate();
    }
    

    @Override
    public void onDestroy() 
    {
    	// Skipping the store while status is SAVING keeps a save in progress from being marked
    	// cancelled; other running or pending work is cancelled.
    	if (status!=PlaylistStatus.SAVING && playlistStore!=null && (playlistStore.isRunning() || playlistStore.isPending())) {
    		playlistStore.state = TaskState.CANCELLED;
    	}
    	if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }    
    
    /*
     * Handles load, expand and save requests on the worker thread; the results are reported
     * through broadcasts. Cancel requests are handled in onStartCommand.
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			boolean playlist_save_locally = false;
			final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String pl_filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 24 * 60 * 60 * 1000 evaluates to 86,400,000 in int arithmetic, within int range,
            	// then widens to long.
            	final long max_age = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 
            			24 * 60 * 60 * 1000 //default of one day
        			);
            	if (pl_filename == null || "".equals(pl_filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(pl_filename, null);
            	} else {
                	Playlist p = loadPlaylist(
            			pl_filename, 
            			max_age
    				);
                	// Tested after loadPlaylist, so a cancel during loading replaces its status
                	// with CANCELLED_LOADING and a loaded playlist is discarded rather than
                	// stored.
                	if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(pl_filename, null);
                	} else {
                		if (p != null) {
		                	if (p != null) {
		            			Intent broadcast_intent = new Intent();
		            			broadcast_intent.setAction(Audio63680_PlaylistManager.BROADCAST_LOADED);
		            			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		    					// Set before sendBroadcast so receivers already find the loaded
		    					// playlist in currentPlaylist.
		    					setCurrentPlaylist(p);
								broadcast_intent.putExtra(
									EXTRA_FILENAME, 
									pl_filename
								);	                					
		            			sendBroadcast(broadcast_intent);
		                	}
                		} else {
	            			Intent broadcast_intent = new Intent();
	            			broadcast_intent.setAction(Audio63680_PlaylistManager.BROADCAST_NOT_LOADED); //the status extra tells why
	            			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is STALE, NOT_FOUND or ERROR_LOADING, or FRESH when
							// loadPlaylist gave null.
							broadcast_intent.putExtra(EXTRA_STATUS, status.name());
							broadcast_intent.putExtra(
								EXTRA_FILENAME, 
								pl_filename
							);	    
	            			sendBroadcast(broadcast_intent);		                			
                		}
                	}
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	        	//1.	Initialize fields used later
            	setStatus(PlaylistStatus.EXPANDING);
            	// Without a playlist in currentPlaylist the action stops at ERROR_EXPANDING and
            	// the error broadcast has no filename or id.
            	Playlist playlist_expand_pattern = Audio63680_PlaylistManager.getCurrentPlaylist();
            	if (playlist_expand_pattern != null) {
            		final String playlist_id = playlist_expand_pattern.getId();
	            	final int res_id_files = intent.getIntExtra(
	            		EXTRA_FILES_RES_ID,
	            		0
	        		);
	            	final int res_id_titles = intent.getIntExtra(
	            		EXTRA_TITLES_RES_ID,
	            		0
	        		);
	            	final int res_id_descriptions = intent.getIntExtra(
	            		EXTRA_DESCRIPTIONS_RES_ID,
	            		0
	        		);
	            	final int res_id_track_types = intent.getIntExtra(
	            		EXTRA_TRACK_TYPES_RES_ID,
	            		0
	        		);
	            	final String playlist_source_filename = intent.getStringExtra(EXTRA_FILENAME);

		            // A null filename is not caught here; with the save flag set it reaches
		            // savePlaylist, which reports ERROR_SAVING.
		            if (!("".equals(playlist_source_filename)) 
	            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
		            {
		            	playlist_save_locally = true;
		            }

					Playlist 
						playlist_expanded = null
					;
		            
	            	// A cancel received before building ends the action without creating a
	            	// builder.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist_expand_pattern.getId());
	            		return;
	            	} else {
			            if (playlist_expand_pattern != null) {
			            	Resources appres = getResources();
			            	if (appres != null) 
	        				{
			            		// Keeping the builder in playlistExpander lets a cancel request
			            		// reach it while tracks are being added.
			            		playlistExpander = new PlaylistBuilder(playlist_expand_pattern.getId(), playlist_expand_pattern.getName());
				        		if (playlistExpander != null) {			        		
				            		String[]
				            			file_names = appres.getStringArray(res_id_files)
				            		,	titles_eng = appres.getStringArray(res_id_titles)
				            		,	titles_desc = appres.getStringArray(res_id_descriptions)
				            		,	file_types = appres.getStringArray(res_id_track_types)
				            		;
				            		playlist_expanded = playlistExpander
						            		.addTracks(
				            					file_names,
				            					titles_eng,
				            					titles_desc,
				            					file_types
						            		)
						    				.build();
			            		} 
			            	}
			            }
		            }
		            // Rechecked after building since a cancel may arrive during addTracks;
		            // cancellation takes precedence over a built playlist.
		            if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist_id);
	            	} else if (playlist_expanded == null) {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlist_id);
		            } else {
		        		// If a save follows, savePlaylist replaces EXPANDED with SAVED or
		        		// ERROR_SAVING in the stored status.
		        		setStatus(PlaylistStatus.EXPANDED);
		            	if (playlist_expanded != null) {
			            	Intent broadcast_intent = new Intent();
			    			broadcast_intent.setAction(BROADCAST_EXPANDED);
			    			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				            Audio63680_PlaylistManager.setCurrentPlaylist(playlist_expanded); 
				    		broadcast_intent.putExtra(
				    				EXTRA_PLAYLIST_ID, 
				    				playlist_expanded.getId()
				        		);		
			            	sendBroadcast(broadcast_intent);          	
		            	}
		            	if (playlist_save_locally) {
		            		savePlaylist(
		            			playlist_expanded, 
		            			playlist_source_filename
		        			);
		            	}
		            }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
		    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// Stored even when savePlaylist then rejects the input and switches to
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(
        			Audio63680_PlaylistManager.getCurrentPlaylist(),
        			filename
    			);
		    } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
		    	//nothing to do here; cancelling is handled in onStartCommand
            }
    	}		
	}
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	if (Audio63680_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
        		cancelled = true;
            	if (playlistStore!=null) {
                	playlistStore.state = TaskState.CANCELLED;    	            		
            	}
            	if (playlistExpander!=null) {
            		playlistExpander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which cancels any store or builder
            	// still running or pending.
            	stopSelf();
			} 
    	}
		return super.onStartCommand(intent, flags, startId);
    }
    
}
