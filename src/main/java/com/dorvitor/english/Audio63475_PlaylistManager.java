/*
 * Processes LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker
 * thread, around a static playlist that callers and the service share. LOAD uses PlaylistStore to
 * read a cached file and keeps it only when its timestamp is within the allowed age. EXPAND
 * rebuilds the playlist from four string-array resources through PlaylistBuilder and may save it
 * afterwards. SAVE writes the shared playlist out. Every status change goes to a field and to
 * private shared preferences, which the static queries read, and outcomes go out as broadcasts
 * under this class's own action names. CANCEL is handled on the main thread in onStartCommand
 * through volatile fields that the worker rechecks.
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

public class Audio63475_PlaylistManager extends IntentService
 {
	
	/**
	 * Assigned only while handling EXPAND. It is volatile because the worker thread writes it and
	 * the main thread reads it to cancel it.
	 */
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistStore playlistStore;
	/**
	 * Copied into the STATUS extra of error and not-loaded broadcasts, so the code sets it before
	 * sending them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing here resets it. Later LOAD or EXPAND intents on
	 * this same instance then take the cancelled branch.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Callers place a playlist here with setPlaylist before EXPAND or SAVE. A successful LOAD or
	 * EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getPlaylist()
	 {
		return currentPlaylist;
	 }
	
	static void setPlaylist(Playlist uiPlaylist)
	 {
		currentPlaylist = uiPlaylist;
	 }
	
	/**
	 * Gives back the cached playlist when the file loads and is young enough; otherwise it returns
	 * null with status saying why. A maxAgeMs of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs)
	 {
		// Load playlist from cache file, if not too old.
		boolean useAnyAge = maxAgeMs <= 0; // if value of maxAgeMs is negative or 0, load the file regardless of its age.
		
		// A fresh store per call keeps cancellation from onStartCommand or onDestroy aimed at the
		// current load only.
		playlistStore = new PlaylistStore();
		if (playlistStore != null)
		 {
			try
			 {
				// The clock is sampled before loading, so the time the read takes does not count
				// toward the file's age.
				long currentTimeMs = System.currentTimeMillis();
				
				playlistStore.load(this, fileName);
				
				// If the store reports failed without throwing, ERROR_LOADING is set and null is
				// returned. If it reports cancelled, no status is set here and the caller handles it.
				if (playlistStore.isFailed() && !playlistStore.isCancelled())
				 setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				 {
					// Example: with now 5,000,000 and timestamp 4,000,000, the age is 1,000,000.
					// That is no more than 86,400,000, so the result is FRESH. A timestamp in the
					// future makes the age negative and the result STALE, unless any age is
					// allowed.
					long ageMs = (currentTimeMs - playlistStore.timestamp);
					if (useAnyAge || (ageMs >= 0 && ageMs <= maxAgeMs))
					 {
						Playlist serializedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return serializedPlaylist;
					 }
					else
					 {
						 // is stale
						setStatus(PlaylistStatus.STALE);
						return null;
					 }
				 }
			 }
			catch (FileNotFoundException e)
			 {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			 }
			catch (IOException ioe)
			 {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			 }
		 }
		
		// Reached only when the store reports cancelled or failed without throwing. The LOAD
		// branch then checks the store's cancelled state to choose which broadcast to send.
		return null;
	 }
	
	private void savePlaylist(Playlist uiPlaylist, String fileName)
	 {
		// Save playlist to cache file.
		if (uiPlaylist == null || fileName == null || "".equals(fileName))
		 {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		 }
		
		// Set here only after the null and empty checks pass. The SAVE action has already set
		// SAVING itself.
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new PlaylistStore(uiPlaylist);
		if (playlistStore == null)
		 return;
		
		try        
	     {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast intent that playlist has been saved.
			Intent broadcast = new Intent();
			broadcast.setAction(
			    "com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
			    fileName);
			// This early return means the error broadcast after the catch runs only when save
			// throws IOException.
			sendBroadcast(broadcast);
			return;
	     }
	    catch (IOException ioe)
	     {
	    	ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
	     }
		
		broadcastError(fileName, null);
	 }
	
	/**
	 * The status is written with commit, so it is stored before this returns and readStatus
	 * elsewhere sees it at once.
	 */
	private void setStatus(PlaylistStatus status)
	 {
		this.status = status;
		
		// Write status to shared preferences.
		SharedPreferences prefs =
		    this.getSharedPreferences(
		        "com.dorvitor.english.Audio63475.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		 {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			 {
				editor.putString("STATUS",
				    status.name());
				editor.commit();
			 }
		 }
	 }
	
	/**
	 * The current status name is always included, while the file name and playlist id extras are
	 * added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId)
	 {
		// Broadcast error intent that something went wrong.
		Intent broadcast = new Intent();
		broadcast.setAction(
		    "com.dorvitor.english.Audio63475.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
		    "com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		 {
       	  broadcast.putExtra(
       	   "com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
		 }
		if (playlistId != null)
		 {
       	  broadcast.putExtra(
       	   "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		 }
		sendBroadcast(broadcast);
	 }
	
	/**
	 * These queries read the status from preferences, so other components can check the service
	 * without a reference to it. They see only the last status written.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	 {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	 }
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	 {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
	             || status == PlaylistStatus.EXPANDING);
	 }
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	 {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
	             || status == PlaylistStatus.EXPANDING);
	 }
	
	/**
	 * Returns UNKNOWN if no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * for a stored string that names no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper wrapper)
	 {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			 wrapper
			 .getSharedPreferences(
			   "com.dorvitor.english.Audio63475.PlaylistManager",
			   Context.MODE_PRIVATE);
			 if (prefs != null && prefs.contains(
			     "STATUS"))
			  {
				 status =
			       PlaylistStatus.valueOf(
			           prefs.getString(
			             "STATUS",
			             PlaylistStatus.UNKNOWN.name()));
			  }
		
		return status;
	 }
	
	public Audio63475_PlaylistManager()
	 {
		super("Audio63475_PlaylistManager");
	 }
	
	@Override
	public void onCreate()
	 {
		super.onCreate();
	 }
	
	/**
	 * An in-progress save is not marked cancelled during shutdown, while a pending or running
	 * builder is always cancelled.
	 */
	@Override
	public void onDestroy()
	 {
		// Cancel current task, if not saving playlist.
		if (status != PlaylistStatus.SAVING)
		 {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			 playlistStore.state = TaskState.CANCELLED;
		 }
		
		if (playlistExpander != null
		    && (playlistExpander.isPending() || playlistExpander.isRunning()))
		 {
			playlistExpander.cancel();
		 }
		
		super.onDestroy();
	 }
	
	/**
	 * IntentService hands intents to this method one after another on its worker thread. An
	 * unknown or null action falls through every branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	 {
		if (intent != null)
		 {
			String what = intent.getAction();
			if ("com.dorvitor.english.Audio63475.PlaylistManager.action.EXPAND"
			        .equals(what)) // -------------------------------------- Expand playlist
			 {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist serializedPlaylist =
				   Audio63475_PlaylistManager.currentPlaylist;
				if (serializedPlaylist != null)
				 {
					String oldPlaylistId = serializedPlaylist.getId();
					
					// A missing extra yields 0, which is not a valid resource ID. Callers must
					// therefore pass all four IDs for the getStringArray calls below.
					int filePathsResId =
					    intent.getIntExtra
					    ("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
					    int trackTitlesResId =
					    intent.getIntExtra(
					      "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					    int trackDescriptionsResId =
					    intent.getIntExtra(
					      "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					    int trackTypesResId =
					    intent.getIntExtra(
					      "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					    
					    String fileName =
					     intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
					    // A null file name passes this test because "".equals(null) is false. The
					    // save then fails its own check and broadcasts ERROR_SAVING.
					    boolean saveAfterExpanding =
					     !"".equals(fileName)
					      && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					   
					   Playlist expandedPlaylist = null;
				 
				 	if (cancelled)
					 {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, serializedPlaylist.getId());
						return;
					 }
					else if (serializedPlaylist != null)
					 {
						Resources res = this.getResources();
						if (res != null)
						 {
							playlistExpander =
							  new PlaylistBuilder(serializedPlaylist.getId(),
							       serializedPlaylist.getName());
							if (playlistExpander != null)
							 {							
								// The arrays are read by index in parallel, so entry i of each one
								// describes the same track.
								String[] filePaths = res.getStringArray(filePathsResId);
								String[] trackTitles = res.getStringArray(trackTitlesResId);
								String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandedPlaylist =
								  playlistExpander
								   .addTracks(filePaths, trackTitles,
								       trackDescriptions, trackTypes)
								   .build();
							 }
						 }
					 }
					
					// Rechecked after the build, because onStartCommand may set the flag or cancel
					// the builder from the main thread while it runs.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					 {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					 }
					else if (expandedPlaylist != null)
					 {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						 {
							// Broadcast intent that playlist has been expanded.
							Intent broadcast = new Intent();
							broadcast.setAction(
							    "com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast, so receivers
							// reading getPlaylist get the new playlist.
							Audio63475_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(
							    "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID",
							    expandedPlaylist.getId());
							sendBroadcast(broadcast);
						 }
						
						// Save playlist, if requested.
						if (saveAfterExpanding)
						 savePlaylist(expandedPlaylist, fileName);
					 }
					else // if (expandedPlaylist == null)
					 {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					 }
				 }
				else // if (serializedPlaylist == null)
				 {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				 }
			 }
			else if ("com.dorvitor.english.Audio63475.PlaylistManager.action.LOAD"
			    .equals(what)) // ------------------------------ Load playlist
			 {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName =
				 intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// The default of 86,400,000 ms equals 24 hours. A value of 0 or less loads the
				// file regardless of its age.
				long maxAgeMs =
				 intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
				    86400000L);
				
				if (fileName == null || "".equals(fileName))
				 {	                      
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				 }
				
				// Try to deserialize playlist from file, if not too old.
				Playlist serializedPlaylist = loadPlaylist(fileName, maxAgeMs);
				
				// Any cancellation wins over the load result. The builder check only matters when
				// an earlier EXPAND left a cancelled builder behind.
				if (!cancelled
				    && (playlistStore == null || !playlistStore.isCancelled())
				    && (playlistExpander == null || !playlistExpander.isCancelled()))
				 {
					if (serializedPlaylist != null) // playlist was loaded successfully
					 {
						if (serializedPlaylist != null)
						 {
							// Broadcast intent that playlist has been loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(
							    "com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio63475_PlaylistManager.currentPlaylist = serializedPlaylist;
							broadcast.putExtra(
							    "com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						 }
					 }
					else // failed to load playlist
					 {
						// Broadcast intent that playlist has not been loaded.
						Intent broadcast = new Intent();
						broadcast
						 .setAction(
						   "com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers get the reason from loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(
						    "com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra(
						    "com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					 }
				 }
				else // cancelled before complete
				 {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				 }
			 }
			else if ("com.dorvitor.english.Audio63475.PlaylistManager.action.SAVE"
			    .equals(what)) // --------------------------------------- Save playlist
			 {
				// savePlaylist replaces this with SAVING, SAVED or ERROR_SAVING, depending on its
				// checks and on the write.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
				  Audio63475_PlaylistManager.currentPlaylist,
				  intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
			 }
			else if ("com.dorvitor.english.Audio63475.PlaylistManager.action.CANCEL"
				    .equals(what)) // ------------------------------------ Cancel playlist
			 {
				// Cancelling is handled in onStartCommand.
			 }
		 }
	 }
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL reaches a LOAD or EXPAND that is
	 * already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	 {
	    if (intent != null)
	     {
		   String action = intent.getAction();
		   if ("com.dorvitor.english.Audio63475.PlaylistManager.action.CANCEL".equals(action)
		       && action != null)
	      {
	    	  cancelled = true;
	    	  
	    	  if (playlistStore != null)
	    	    playlistStore.state = TaskState.CANCELLED;
	    	  
	    	  if (playlistExpander != null)
	    	   playlistExpander.cancel();
	        
	    	  // Stop service directly.
	          stopSelf();
	       }
	     }
	    // The intent is still queued by the super call, so CANCEL later reaches onHandleIntent,
	    // where it does nothing.
	    return super.onStartCommand(intent, flags, startId);
     }
 }
