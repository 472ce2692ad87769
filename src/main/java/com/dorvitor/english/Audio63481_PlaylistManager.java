package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps track of the current playlist and 
 * loads from/saves to persistent storage in the background.
 * Broadcasts status updates as they occur.
 **/
public class Audio63481_PlaylistManager 
extends IntentService
{ 
	/**
	 * Static, so the playlist outlives each service instance in the process and is what
	 * getPlaylist and setPlaylist share with other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore  store    = null;
	private volatile PlaylistBuilder expander = null;
	private          volatile boolean cancelled = false;
	static Playlist getPlaylist() { return currentPlaylist; }

	/**
	 * Creates an IntentService.
	 * Invoked by your subclass's constructor.
	 **/
	public Audio63481_PlaylistManager()
	{
		super( "Audio63481_PlaylistManager" );
	}
	
	/**
	 * Loads the playlist from persistent storage.
	 * @param fileName    - The name of the file to be loaded from private storage.
	 * @param maxAgeMilliSecs - Maximum age of the playlist in milliseconds. 
	 *                          Older playlists are considered stale; zero or less disables the check.
	 **/
	private Playlist loadPlaylist( final String fileName, final long maxAgeMilliSecs )
	{
		Playlist result = null;
		         store  = new PlaylistStore();
		if ( store != null )
		{
			// The FileNotFoundException handler must stay ahead of the IOException one; it is a
			// subclass, so the reverse order will not compile.
			try
			{
				// The clock is read before open, so age is measured from the moment the load
				// began.
				final long now = System.currentTimeMillis();
				store.load( this, fileName );
				// After open, reading goes ahead only when the store is neither cancelled nor failed;
				// otherwise the result stays null. A failed store sets ERROR_LOADING, a cancelled one
				// leaves the status as the caller set it.
				if ( ! ( store.isCancelled() || store.isFailed() ) )
				{
					// With the one-day limit of 86,400,000 ms, a file stamped 3,600,000 ms ago is
					// FRESH and one stamped 90,000,000 ms ago is STALE. A negative age, from a
					// timestamp ahead of the clock, is also STALE unless the check is disabled.
					final long age = ( now - store.timestamp );
					if ( maxAgeMilliSecs <= 0 || ( age >= 0 && age <= maxAgeMilliSecs ) )
					{
						result = store.getPlaylist( this );
						// Set only after read returns; if read throws, the status becomes
						// ERROR_LOADING instead.
						setStatus( PlaylistStatus.FRESH );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if ( store.isFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}				
			catch ( FileNotFoundException e ) { setStatus( PlaylistStatus. NOT_FOUND ); }
			catch ( IOException           e ) { e.printStackTrace(); setStatus( PlaylistStatus.ERROR_LOADING ); }
		}
		// Null when the file is stale, missing or unreadable, or when the store was active or done
		// after open.
		return result;
	}

	/**
	 * Allows another component to directly set the playlist.
	 * @param list - Playlist to become the current playlist.
	 **/
	static void setPlaylist( Playlist list ) { currentPlaylist = list; }
	
	/**
	 * Persists the given playlist to file storage using the given name.
	 * NOTE:  This is NOT synchronized.  No coordination or access control of any kind is implemented.
	 *        If multiple threads call this method concurrently, the behavior is undefined.
	 * @param playlist - Playlist to be persisted.
	 * @param fileName - Name to be assigned to the persisted playlist.  
	 * Broadcasts com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_SAVED
	 **/
	private void savePlaylist( Playlist playlist, String fileName )
	{
		// A null playlist, or a null or empty name, skips writing and falls through to
		// ERROR_SAVING and an error broadcast.
		if ( playlist != null && fileName != null && ! "".equals( fileName ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Replacing store lets a CANCEL that arrives during the write mark this store.
			store = new PlaylistStore( playlist );
			if ( store == null )
			{
				return;
			}
			try
			{
				store.save( this, fileName );
				// SAVED is committed before the broadcast, so a receiver that checks the status on
				// receipt sees it.
				setStatus( PlaylistStatus.SAVED );
				final Intent msg = new Intent();
				msg.setAction( "com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				msg.addCategory( Intent.CATEGORY_DEFAULT );
				msg.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName );
				sendBroadcast( msg );
				return;
			}
			catch ( IOException e ) { e.printStackTrace(); }
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}

	/**
	 * Saves the current playlist status.  This is to coordinate between this class
	 * and any receiver which wishes to detect the availability of the current playlist.
	 * @param status - Playlist status value to be set
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		// This preferences name must match the one in getStatus, or the static status checks find
		// nothing.
		final SharedPreferences prefs = getSharedPreferences( "com.dorvitor.english.Audio63481.PlaylistManager", MODE_PRIVATE);
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 * @param filename   - File involved, or null.
	 * @param playlistId - Playlist involved, or null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent msg = new Intent();
		msg.setAction( "com.dorvitor.english.Audio63481.PlaylistManager.broadcast.ERROR" );
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must set the status first.
		msg.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if( filename != null) {
			msg.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME", filename); 
		}
		if( playlistId!= null) {
			msg.putExtra( "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
		}
		sendBroadcast( msg );
	}

	/**
	 * These checks read the persisted status rather than the instance field, so other components
	 * can call them with any context.
	 */
	static boolean isExpanding ( final ContextWrapper context ) { final PlaylistStatus status = getStatus( context ); return ( status == PlaylistStatus.EXPANDING ); }
	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	static boolean isSavingOrExpanding ( final ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING );
	}
	private static PlaylistStatus getStatus( final ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( "com.dorvitor.english.Audio63481.PlaylistManager", MODE_PRIVATE );
		// A missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		if ( prefs != null && prefs.contains( "STATUS" ) ) { status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) ); } 
		return status;
	}
	
	/**
	 * The Android system calls this first when your service is first created. Do not call this method directly. 
	 */
	@Override
	public void onCreate() { super.onCreate(); }
	
	/**
	 * Cancels any load or expansion still in progress; a save is left to finish.
	 */
	@Override
	public void onDestroy()
	{
		// During SAVING the store is left alone, so a write in progress is not marked cancelled.
		if ( status != PlaylistStatus.SAVING )
		{
			// Cancel the open/read operation in progress.
			if   ( store != null ) { if ( store.isRunning() || store.isPending() ) { store.state = TaskState.CANCELLED; } }
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			// If the expander is working, cancel it.
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Inspect the command given to the service.
	 * Recognizes the following actions:
	 *   com.dorvitor.english.Audio63481.PlaylistManager.action.CANCEL
	 *   com.dorvitor.english.Audio63481.PlaylistManager.action.EXPAND
	 *   com.dorvitor.english.Audio63481.PlaylistManager.action.LOAD
	 *   com.dorvitor.english.Audio63481.PlaylistManager.action.SAVE
	 * The CANCEL operation is handled in onStartCommand.
	 * Mis-formatted actions will be silently ignored.
	 * A playlist MUST be loaded before the expand function is called.
	 * @param intent - Request; in the form of an Intent, from an activity, provider, receiver, or service.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) 
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if( "com.dorvitor.english.Audio63481.PlaylistManager.action.LOAD".equals( action) )
			{
				// Loads current playlist.
				setStatus( PlaylistStatus.LOADING );
				// The max-age default below is 24 × 60 × 60 × 1000 = 86,400,000 ms; zero or less
				// accepts any age.
				final String filename = intent.getStringExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME" );
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra( "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				if ( filename != null && ! "".equals( filename ) )
				{
					Playlist list = loadPlaylist( filename, maxAgeMilliSecs );
					// Checked after the load returns, so a CANCEL during the read discards a
					// playlist that was read, and currentPlaylist keeps its old value.
					if ( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else
					{
						// Loading has not been cancelled.
						if ( list != null )
						{
							if( list != null ) { // Playlist was loaded and has not been cancelled.
								// Broadcast that the playlist was loaded
								final Intent msg = new Intent();
								msg.setAction( "com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								msg.addCategory( Intent.CATEGORY_DEFAULT );
								// The current playlist is replaced only here, after a load that
								// was not cancelled.
								currentPlaylist = list;
								msg.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME", filename );
								sendBroadcast( msg );
							} // Broadcast message if !null
						} // If not null
						else {
							// Playlist could not be loaded.
							// Broadcast that the playlist could not be loaded.
							final Intent msg = new Intent();
							// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							msg.setAction( "com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							msg.addCategory( Intent.CATEGORY_DEFAULT );
							msg.putExtra( "com.dorvitor.english.PlaylistManager.extra.STATUS", status.name() );
							msg.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast( msg ); 
						}
					} // playlist loaded and processed.
				} // Filename is not blank
				else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} // Load the current playlist.
			else if( "com.dorvitor.english.Audio63481.PlaylistManager.action.EXPAND".equals( action) ) 
			{
				setStatus( PlaylistStatus.EXPANDING );
				// Read once, so a setPlaylist call during the expansion does not change the source
				// mid-build.
				Playlist initial = currentPlaylist;
				if ( initial != null) {
					final String playlistId = initial.getId();
					
					// All four resource ids must be supplied; getStringArray throws
					// Resources.NotFoundException for the default 0.
					final int filesRID = intent.getIntExtra( "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titles   = intent.getIntExtra( "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptions = intent.getIntExtra( "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypes  = intent.getIntExtra( "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String filename = intent.getStringExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME" );
					boolean saveAfterExpand = false;
					// A missing filename passes this test; savePlaylist then rejects the null name
					// with ERROR_SAVING.
					if ( ! "".equals( filename ) )
					{
						saveAfterExpand = intent.getBooleanExtra( "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					}

					Playlist fully = null;
					if ( cancelled ) { 
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(null, initial.getId()); 
						return;
					} else if (initial != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before build runs, so a CANCEL on
							// the main thread can reach it.
							expander = new PlaylistBuilder( initial.getId(), initial.getName() );
							if (expander != null) {								
								final String   files[] = resources.getStringArray( filesRID );
								final String titles_[] = resources.getStringArray( titles   );
								final String descriptions_[] = resources.getStringArray( descriptions );
								final String trackT[] = resources.getStringArray( trackTypes);
								// Rebuild the playlist with the entries from the string-array resources.
								fully = expander
										.setDescription( initial.getDescription() ) 
										.setOwner( initial.getOwner() )
										.addTracks( files, titles_, descriptions_, trackT )
										.build();
							}
						}
					}
					
					// A cancelled build is reported as cancelled even when build returned a
					// playlist, and currentPlaylist is left unchanged.
					if(cancelled || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else if(fully != null) { // Finished processing data
						setStatus(PlaylistStatus.EXPANDED);

						if ( fully != null )
						{
							// Broadcast the fully loaded playlist with 	PLAYLIST_EXPANDED.
							final Intent msg = new Intent();
							msg.setAction( "com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							msg.addCategory( Intent.CATEGORY_DEFAULT );
							// Set before sending, so a receiver calling getPlaylist sees the
							// expanded playlist.
							currentPlaylist = fully;
							msg.putExtra( "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", fully.getId() );
							sendBroadcast( msg );
						}
						if ( saveAfterExpand )
						{
							// Runs after the EXPANDED broadcast; the status then moves on to SAVED
							// or ERROR_SAVING.
							savePlaylist( fully, filename );
						}
					}else {	        	
						// Broadcast that there is an error 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // else
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);			// No current playlist, so no ID to report
				} // Finished completing the playlist's data
			} // Expand the current playlist.
			else if( "com.dorvitor.english.Audio63481.PlaylistManager.action.SAVE".equals( action ) )
			{
				// Set here as well, so a request with no playlist or filename still passes through
				// SAVING before ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( 
						currentPlaylist, 
						intent.getStringExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME" ) 
						);
			}
			else if( "com.dorvitor.english.Audio63481.PlaylistManager.action.CANCEL".equals( action ) )
			{
			} // nothing special needed for cancel; handled in onStartCommand.
		} // Intent isn't null
	} // onHandleIntent	
	
	/**
	 * Runs on the main thread, so a CANCEL request takes effect while another request
	 * is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// cancelled is never reset, so any later LOAD or EXPAND handled by this instance is
		// reported as cancelled.
		if ( intent != null && "com.dorvitor.english.Audio63481.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
		{
			cancelled = true;
			if ( store != null ) { store.state = TaskState.CANCELLED; }
			if ( expander != null ) { expander.cancel(); }
			stopSelf();
		}
		// The CANCEL intent is still queued to the worker, where onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
	}
} // End Audio63481_PlaylistManager class.
