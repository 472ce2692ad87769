/*
 * Runs a track-list screen that plays its playlist through AudioService and keeps the list, seek
 * bar, time labels and play/pause buttons in step with it. onCreate either builds the playlist
 * from the Audio63653 resource arrays or asks Audio63653_PlaylistManager to load or expand it.
 * That answer arrives by broadcast at Audio63653$PlaylistManagerReceiver, which installs the list
 * and syncs the service queue. onStart binds the service and registers the receivers; onStop
 * saves, unbinds and unregisters them. Playback commands reach the service as startService
 * intents, and shuffle and repeat modes live in shared preferences and are read again at each use.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio63653 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Id set on the playlists this screen builds: the one built from the resource arrays in
	 * onCreate and the empty one in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio63653/playlist_470565_492409_63653";
	/**
	 * The same file name goes to the manager with the load, expand and save requests, so all three
	 * name one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio63653_playlist.json";
	
	/**
	 * Ids passed to showDialog and switched on in both onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * LIST_INDEX and LIST_TOP are keys in the activity's own preferences, where saveListPosition
	 * stores the scroll position. The keys below them are used in the saved-instance bundle.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_TOP = "listTop";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String NOW_PLAYING_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String LIST_STATE = "listState";
	
	/**
	 * Shuffle and repeat modes are stored in this preferences file as enum names written with
	 * name() and read back with valueOf. The player-state and track-index keys are written to the
	 * activity's own preferences by saveListPosition.
	 */
	private static final String PREFS_SETTINGS_NAME = "com.dorvitor.english.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PREFS_PLAYER_STATE_KEY = "playerState";
	private static final String PREFS_TRACK_INDEX_KEY = "currentTrack";
	
	private static final String ANALYTICS_CATEGORY_AUDIO = "Audio";
	private static final String ANALYTICS_ACTION_PLAY = "Play";
	private static final String ANALYTICS_ACTION_REFRESH = "Refresh";
	private static final String ANALYTICS_ACTION_SHOW_TRACK_INFO = "Show Track Info";
	private static final String ANALYTICS_LABEL = "Audio63653";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Applied to the track title after the music controls are inflated; if ColorParser rejects it,
	 * the layout's own colour stays.
	 */
	private static final String DEFAULT_STATUS_TEXT_COLOR = "#bebebe";
    
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ActionBarHelper, and onStart
	 * passes it to the action bar update.
	 */
	int themeId = -1;
	
	/**
	 * Read again from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	
	/**
	 * One toast is reused, so each showMessage call replaces the text on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * The list this screen shows. It is null until onCreate builds it or a playlist-manager
	 * broadcast installs it, and the receivers read and replace it.
	 */
	Playlist playlist;
	
	PlaylistLoader listTask;
	
	/**
	 * Null whenever the service is not bound; onDestroy clears it. Each use in this class tests it
	 * first, directly or through isPlaylistPlaying.
	 */
	AudioService audioService;
	
	/**
	 * bindRequested marks a bind that has been sent but is not yet counted as bound, so onStart
	 * and playTrack do not bind a second time. onStop unbinds when either flag is set and then
	 * clears both.
	 */
	boolean serviceBound = false;
	
	private boolean bindRequested = false;
	
	/**
	 * These flags gate both the matching context-menu entries in onCreateContextMenu and the
	 * actions in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled gates the context-menu share action; shareMenuEnabled decides whether the
	 * options-menu share item is kept or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so none is ever registered twice.
	 */
	private Audio63653$AudioServiceReceiver audioServiceReceiver;
	private Audio63653$SetRingtoneReceiver ringtoneReceiver;
	private Audio63653$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Used to post the error runnables from onPrepareDialog, so they run after dialog preparation
	 * returns.
	 */
	private final Handler handler = new Handler();
	
	private int rotation = -1;
	
	private ServiceConnection audioConnection = new PlayerServiceConnection7(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection19(this);
	
	/**
	 * Cached lazily. onStop nulls it, and updateSeekBar looks it up again on every call.
	 */
	SeekBar seekBar;
	/**
	 * True when the track types in the resource arrays allow expansion. It decides between a
	 * manager load and building the list in place, whether onStop saves the list and whether
	 * onRestart notifies LifecycleTracker. It is kept across recreation in the bundle.
	 */
	private boolean playlistExpandable;
    
	boolean cacheBound;
	
	/**
	 * Null when the cache service is not bound. The context actions then fall back to startService
	 * intents to AudioCacheService, except cancel, which needs the bound service.
	 */
	AudioCacheService cacheService;
	
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read by onSaveInstanceState for
	 * the dialog's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Metadata shown by the track info dialog. These fields are saved to the bundle and restored
	 * in onCreate, and each empty or null field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
    
	/**
	 * The track whose info is wanted. Context group 6 sets it before showDialog, onPrepareDialog
	 * reads it to start the fetch, and it is saved in the bundle and read back in onCreate.
	 */
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;
	
    /**
     * Posted by updateSeekBar one second after each refresh while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdater6(this);
    /**
     * Toggles the current-time label while paused. startBlinking starts it, and stopBlinking and
     * onDestroy stop it.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new VisibilityToggler2(this));
	
	/**
	 * True when the spinner is wanted but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu then shows the spinner once it finds the item.
	 */
	private boolean refreshInProgress;
	/**
	 * True only for a launch without saved state; refreshListAdapter uses it once to start
	 * playback and then clears it.
	 */
	boolean initialSync;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also when that item has been
	 * removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
	 * survives recreation in the bundle.
	 */
	private boolean needRefreshAction;
	boolean blinkHidden = false;
	/**
	 * Added to list row positions to get playlist indexes, and subtracted again when
	 * goto_current_track scrolls to a track.
	 */
	private int trackOffset;
	private boolean retainingConfig;
	private static boolean firstRun = true;
	private Parcelable listState;
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/**
	 * The last text given to setTrackTitle. It is saved in the bundle and compared with the
	 * no_track placeholder by the receiver.
	 */
	String statusText;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask6 cacheSyncTask;
	/**
	 * The running metadata task for the info dialog; onDestroy cancels it and clears the field.
	 */
	TrackInfoTask infoTask;
	
    
	/**
	 * Builds the now-playing line for one item. A titled item gives its title, then any of artist,
	 * album and year that are present, in parentheses and comma-separated, then its URI when
	 * shouldShareUri is set. An untitled item gives only its URI, and null gives empty text. The
	 * result is always wrapped by the listening_to format. Example: title "Intro" with only album
	 * "Book" gives "Intro (Book)" before wrapping.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackText;
		if (audioItem != null)
		{
			trackText = audioItem.getTitle();
			
			if (trackText == null || trackText.length() <= 0 )
			{
				String itemUri = audioItem.getUri();
				trackText = itemUri == null || itemUri.length() <= 0 ? "" : audioItem.getUri();
			}
			else
			{
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				
				boolean artistPresent = artist != null && artist.length() > 0;
				boolean albumPresent = album != null && album.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;
				if (artistPresent || albumPresent || yearPresent)
				{
					String trackDetails = trackText + " (";
					
					if (artistPresent)
					{
						trackDetails += artist; 
						if (albumPresent)
						{
							trackDetails += ", " + album; 
						}
						if (yearPresent)
						{
							trackDetails += ", " + year;
						}
					}
					else if (albumPresent)
					{
						trackDetails += album;
						if (yearPresent)
						{
							trackDetails += ", " + year;
						}
					}
					else if (yearPresent)
					{
						trackDetails += year;
					}
					trackDetails += ")";
					trackText = trackDetails;
				}
				
				// The URI is appended only in the titled branch, since an untitled item already
				// shows its URI alone.
				if (audioItem.shouldShareUri())
				{
					if (trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += audioItem.getUri(); 
				}
			}
		}
		else
		{
			trackText = "";
		}
		String describeNowPlaying = getString(R.string.listening_to, trackText);
		return describeNowPlaying;
	}

    
	/**
	 * Asks SetRingtoneService to install a playlist item as a ringtone, notification or alarm
	 * sound. It shows a toast instead when external storage is not mounted, when there is no
	 * playlist, when the position is invalid, when the item is a live stream, or when a ringtone
	 * is requested on a device without telephony. SetRingtoneReceiver is registered for the
	 * service's result actions.
	 */
	private void setAsRingtone(int position, int type) {
		
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				
				// An invalid position leaves audioItem null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position))
				{ 
					audioItem = playlist.getItem(position);
				}
				
				if (audioItem != null)
				{
					if (audioItem.getType().isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Only the ringtone type needs a phone; notification and alarm sounds are
						// still allowed without telephony.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class); 
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    
	/**
	 * Puts the current playlist into the list. The first call creates the PlaylistAdapter, and
	 * later calls hand the existing adapter the current playlist. Without a list view nothing
	 * happens, including the scroll restore and the initial sync.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_audio63653));
			}
			else
			{
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter(); 
				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}
			
			// The scroll position saved by saveListPosition is applied again on every refresh,
			// defaulting to row 0 at offset 0.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				int top = prefs.getInt(LIST_TOP, 0);
				this.getListView().setSelectionFromTop(listIndex, top);
			}
			// On a fresh launch, track 0 starts when the service is idle, or paused on a different
			// playlist, so a session already on this playlist is left alone. The flag is cleared
			// only once this check has run with both a playlist and a service present.
			if (this.initialSync && playlist != null && audioService != null)
			{ 
				boolean serviceProperlySynced = playlist.isSamePlaylist(audioService.getPlaylist()); 
				
				if (audioService.isIdle() || (audioService.isPaused() && !serviceProperlySynced)) 
				{
					this.playTrack(0);
				}
				this.initialSync = false;
			}
		}
	}    
	    
	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlayOrder order) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (order)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}     
    
	/**
	 * Applies a play order to the screen's list and to the service queue, shuffling both when
	 * turning shuffle on. It then updates the icon, stores the mode and shows the message if one
	 * is given. Turning shuffle off sets SEQUENTIAL on each list without reshuffling anything.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String message) {
		// Set in current list
		if (playlist != null)
		{
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// Set in current queue
		Playlist queue = null;
		if (audioService != null)
		{
			queue = audioService.getPlaylist();
		}
		if (queue != null)
		{
			queue.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE)
			{
				if (playlist != null)
				{
					// Only shuffle the queue if it isn't already based on the current list
					if (!queue.isSamePlaylist(playlist))
					{
						queue.shuffle();
					}
				}
				else
				{
					queue.shuffle();
				}
			}			
		}
		
		// Update indicator
		this.updateShuffleIndicator(shuffleMode);
		
		// Store new setting
		SharedPreferences prefs = this.getSharedPreferences(PREFS_SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name, which getShuffleMode turns back into a PlayOrder with
				// valueOf.
				editor.putString(PREFS_PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		
		// Show message if needed
		if (message != null && message.length() > 0)
		{
			this.showMessage(message);
		}		
	}
    
	private void updateRepeatIndicator(RepeatMode repeat) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeat)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}     
    
	/**
	 * Sets the repeat mode on the service and on the list, then updates the icon, stores the mode
	 * and shows the optional message. Unlike shuffle, nothing is reordered.
	 */
	private void setRepeatMode(RepeatMode repeat, String message) {
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(repeat);
		}
		
		this.updateRepeatIndicator(repeat);

		SharedPreferences prefs = this.getSharedPreferences(PREFS_SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE_KEY, repeat.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			this.showMessage(message);
		}		
	}
    
	/**
	 * The toast is created on first use with empty text; after that only its text is swapped
	 * before each show.
	 */
	private void showMessage(String message) {
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}		
		}
	}
    
	/**
	 * Pause is shown and play hidden only when requireSelected is true and the screen's playlist
	 * is the service queue; every other call shows play. updateSeekBar passes the service's
	 * isPlaying, so a paused queue shows play.
	 */
	void updatePlayPauseButtons(boolean requireSelected) {
		
		boolean playerInPlaylistMode = false;
		if (requireSelected)
		{
			playerInPlaylistMode = isPlaylistPlaying();
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{	
			if (playerInPlaylistMode)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{	
			if (playerInPlaylistMode)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Returns true if a file for the given URI is in the local cache
	boolean isFileCached(String uri) {
		// A cache hit needs a bound cache service, a non-empty URI and an existing file at the
		// path the service maps that URI to.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
    
	/**
	 * Makes the position current in the list, gives the service the whole playlist with
	 * auto-resume off, and starts it with the track index. The item is read from the list adapter,
	 * so refreshListAdapter must have set one first. If the item is null or no service is bound,
	 * nothing is sent, although the list index has already changed.
	 */
	private void playTrack(int position) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(position); 
		}
		AudioItem newAudioItem = (AudioItem)this.getListAdapter().getItem(position);
		
		if (newAudioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				startIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
				this.startService(startIntent);
				// Clearing the cached title view makes updateSeekBar reload the title from the
				// service.
				trackTitleView = null; // Refetch title + seek bar after binding
				// A service that was started but is not yet bound gets bound here; when already
				// bound, the seek bar is refreshed at once.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					this.updateSeekBar();
				}
			}
		}
	}
	
	// Brings the service's queue in line with a newly loaded playlist
	void syncServiceQueue(Playlist newPlaylist) {
		// Installs a newly loaded playlist as the service queue. If the service holds a different
		// playlist, the queue is left in place and the method returns. A service with no queue
		// simply receives the new list. In every other case the service's player state is copied
		// onto the new list before it is set.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceQueue = audioService.getPlaylist();
			if (serviceQueue != null)
			{
				// The index is remapped only when the queue is a separate object. When it is the
				// screen's own list, only the player state is copied.
				if (serviceQueue != playlist)
				{
					if (!serviceQueue.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// Keep the track currently in the queue selected, if it still exists
					int currentIndex = serviceQueue.getCurrentIndex();
					// -1 means the queue has no current index. A mismatch between the new
					// playlist's item there and the service's current item also forces a new
					// lookup.
					if (!newPlaylist.isValidIndex(currentIndex) ||
						!AudioItem.isSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Both time-label setters look their view up only while the cached reference is null; if no
	 * view is found, the text is dropped.
	 */
	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to labels for the toasts; any other type throws
	 * IllegalArgumentException, so callers pass only these three.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * The text is recorded in statusText before it is shown, so it is saved with the instance
	 * state even when the title view is missing.
	 */
	final void setTrackTitle(String title) {
		
		this.statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Asks Audio63653_PlaylistManager to rebuild the playlist. An empty playlist carrying the
	 * screen's id, modes and owner is made the manager's current one, and the EXPAND intent
	 * carries the resource-array ids and file name. The spinner shown here is hidden by the
	 * receiver on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status. If build returns null, a
	 * toast appears and the list refreshes with the existing playlist.
	 */
	final void expandPlaylist() {
		// First expand playlist
		Intent playlistExpanderIntent = new Intent("com.dorvitor.english.Audio63653.PlaylistManager.action.EXPAND", 
			null, this.getApplicationContext(), Audio63653_PlaylistManager.class);
		
		// No tracks are set here; the track resources travel in the intent instead.
		Playlist newPlaylist = new PlaylistBuilder(this).setId(PLAYLIST_ID)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(this.getShuffleMode())
				.setRepeatMode(this.getRepeatMode())
				.setOwner(this.getClass().getName())
				.build();
		
		if (newPlaylist != null)
		{
			Audio63653_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			playlistExpanderIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63653_track_files);
			playlistExpanderIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63653_track_titles);
			playlistExpanderIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63653_track_descriptions);
			playlistExpanderIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63653_track_types);	
			
			playlistExpanderIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

			playlistExpanderIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
			
			this.startService(playlistExpanderIntent);
			
			this.showRefreshAction();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			this.refreshListAdapter(this.getListView());
		}
	}
	
	/**
	 * Reads the stored repeat mode, defaulting to OFF when nothing is stored; the playlist,
	 * service and OFF fallbacks apply only if no preferences object is returned. Example: a stored
	 * "ALL_TRACKS" gives ALL_TRACKS. A stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode for the play order, defaulting to SEQUENTIAL when nothing is
	 * stored.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder playOrder = null;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			playOrder = PlayOrder.valueOf(prefs.getString(PREFS_PLAYLIST_MODE_KEY, PlayOrder.SEQUENTIAL.name()));
		}
		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				playOrder = audioService.getPlayOrder();
			}
			else
			{
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}
	
	/**
	 * Saves the first visible row and its pixel offset from the top of the list, which
	 * refreshListAdapter applies again with setSelectionFromTop. Example: with row 12 starting 30
	 * pixels above the top, it stores 12 and -30. With a playlist, it also stores the player state
	 * name and the current index.
	 */
	private void saveListPosition() {
		int index = this.getListView().getFirstVisiblePosition();
		View view = this.getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();

		// Save the index and top position
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX, index);
				editor.putInt(LIST_TOP, top);
				if (playlist != null)
				{
					editor.putString(PREFS_PLAYER_STATE_KEY, playlist.getPlayerState().name());
					editor.putInt(PREFS_TRACK_INDEX_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}		
	}
	
	/**
	 * True when the screen's playlist is the service queue, whether or not audio is actually
	 * playing. The receivers, the buttons and the context actions use it to decide whether to
	 * drive the service or only the local list.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());		
	}
	
	void stopBlinking() {
		// Nothing stops until the time view has been found once by setCurrentTimeText.
		if (timeBlinker != null && timeCurrentView != null)
		{
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return result;
	}
	
	/**
	 * Prefers the service's now-playing text once the service is prepared, skipping the no_track
	 * placeholder, and appends the current item's URI when it is to be shared. Without a prepared
	 * service, it describes the list's current item through buildNowPlayingText. Empty text falls
	 * back to the action bar title wrapped in listening_to.
	 */
	private Intent createShareIntent() {
		String trackText = "";

		if (audioService != null && audioService.isPrepared())
		{
			String trackTitle = audioService.getNowPlayingText();

			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				trackText = getString(R.string.listening_to, trackTitle);
			}

			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShareUri())
			{
				if (trackText.length() > 0)
				{
					trackText += " ";
				}
				trackText += currentItem.getUri();
			}
		}
		else
		{
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				trackText = buildNowPlayingText(currentItem);					
			}
		}

		if (trackText.length() == 0)
		{
			trackText = this.getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, themeId));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
		return shareIntent;
	}
	
	/**
	 * Before onCreateOptionsMenu has found the refresh item, this only sets refreshInProgress, and
	 * the menu applies the spinner when it is created; once the spinner is shown, the flag is
	 * cleared.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}
	
	/**
	 * Puts the bar and label back at zero without touching the bar's maximum or enabled state.
	 */
	void resetSeekBar() {
		if (seekBar == null)
		{
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}
	
	/**
	 * Removes the spinner and drops any pending request for one.
	 */
	final void hideRefreshAction() {
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		
		refreshInProgress = false;
	}
    
	/**
	 * Looks the seek bar up on every call, since onStop drops it. The bar is enabled only while
	 * the service queue is this playlist. Then the maximum is the service duration, the progress
	 * and labels show the position, and -1 for either reads as 0:00. Example: position 65000 with
	 * duration 180000 gives progress 65000 on a bar of maximum 180000, with TimeFormatter text.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refilled from the service only when playTrack or onStop has
					// cleared the cached title view.
					if (trackTitleView == null)
					{
						this.setTrackTitle(audioService.getNowPlayingText());
					}		
					
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						this.setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener9(this));
				
				this.updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}    	
	
	/**
	 * Makes the screen's playlist the manager's current one, then asks the manager to save it
	 * under PLAYLIST_FILENAME.
	 */
	final void savePlaylistToFile() {
		Intent playlistSaverIntent = new Intent("com.dorvitor.english.Audio63653.PlaylistManager.action.SAVE",
				null, this, Audio63653_PlaylistManager.class);
		playlistSaverIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio63653_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(playlistSaverIntent);
	}	
	
	void startBlinking() {
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}
	
	/**
	 * Both icons are taken from the stored modes, not from the playlist objects.
	 */
	void updateIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);	    
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play hands the service this playlist and starts its current index, or 0 without a playlist.
	 * Pause and stop send the matching service action. Prev and next drive the service only when
	 * it holds this playlist; otherwise they move the list's own current index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View source) {
		if (source != null)
		{
			int sourceId = source.getId();
			
			if (sourceId == R.id.play) 
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
											audioService.getClass()); 					
					startIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					
					startIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					
					this.startService(startIntent);
					// The play event is sent only when a service was present to receive the start
					// intent.
					Analytics.sendEvent(ANALYTICS_CATEGORY_AUDIO, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
				}
			}
			else if (sourceId == R.id.pause) 
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()); 
					this.startService(startIntent);
				}
			}
			else if (sourceId == R.id.stop) 
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()); 
					this.startService(startIntent);
				}
			}
			else if (sourceId == R.id.prev) 
			{
				if (isPlaylistPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass()); 
					this.startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (sourceId == R.id.next) 
			{
				if (isPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					this.startService(nextIntent);
				}	
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (sourceId == R.id.indicator_shuffle_box) 
			{
				// Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
				if (this.getShuffleMode() == PlayOrder.SEQUENTIAL)
				{
					this.setShuffleMode(PlayOrder.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(PlayOrder.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (sourceId == R.id.indicator_repeat_box) 
			{
				RepeatMode repeat = this.getRepeatMode();
				// Repeat cycles from off to one track to all tracks and back to off.
				switch(repeat)
				{
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Each menu item id is the list row position and each group id selects the action; the row is
	 * shifted by trackOffset into a playlist index. onCreateContextMenu adds groups 1 to 4 and 6.
	 * Every listed group returns true even when its guard skips the action, so only other groups
	 * and id -1 reach super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		boolean result = false;
		
		int index = item.getItemId();
		if (index != -1) {
			index += trackOffset;
			int groupId = item.getGroupId();
			switch (groupId) 
			{
				case 1:
					if (this.ringtoneEnabled)
					{
						this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					result = true;
					break;
				case 2:
					if (this.notificationEnabled)
					{
						this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					result = true;
					break;
				case 3:
					if (this.alarmEnabled)
					{
						this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					result = true;
					break;
				case 4:
					if (this.shareEnabled)
					{
						Intent shareIntent = null;
						
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String trackText = this.buildNowPlayingText(audioItem);								
								
								if (trackText.length() == 0)
								{
									trackText = this.getString(R.string.listening_to,
											ActionBarHelper.getTitle(this, this.themeId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					result = true;
					break;
				case 6:
					AudioItem itemToGetInfoFor = playlist != null ? playlist.getItem(index) : null;
					if (itemToGetInfoFor != null)
					{
						itemToGetInfoFor.getType().isLiveStream();
						
						// The chosen item waits in pendingTrackItem; onPrepareDialog picks the
						// metadata task that fetches its info.
						this.pendingTrackItem = itemToGetInfoFor;
						
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					result = true;
					break;
				// Groups 11 and 12 cache a cacheable item that is not a live stream, through the
				// bound cache service or else a DOWNLOAD intent. Group 11 sets the autoplay extra
				// and is counted as a play; group 12 is neither.
				case 11:
					AudioItem downloadItem = playlist != null ? playlist.getItem(index) : null;
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.getType().isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(downloadItem.getUri(), false, true);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", 
									null, this.getApplicationContext(), AudioCacheService.class);
							
							cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", downloadItem.getUri());
							cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							
							this.startService(cacheIntent);
						}
						Analytics.sendEvent(ANALYTICS_CATEGORY_AUDIO, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
					}
					result = true;
					break;
				case 12:
					AudioItem cacheItem = playlist != null ? playlist.getItem(index) : null;
					if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.getType().isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(cacheItem.getUri(), false, false);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", 
									null, this.getApplicationContext(), AudioCacheService.class);
							
							cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", cacheItem.getUri());
							cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							
							this.startService(cacheIntent);
						}
					}
					result = true;
					break;
				// Cancelling works only through a bound cache service; without one, nothing is
				// sent.
				case 13:
					AudioItem cancelDownloadItem = playlist != null ? playlist.getItem(index) : null;
					if (cancelDownloadItem != null && cacheService != null)
					{
						cacheService.cancelDownload(cancelDownloadItem.getUri());
					}
					result = true;
					break;
				// Groups 14 and 15 both start the row through playTrack.
				case 14:
					this.playTrack(index);
					Analytics.sendEvent(ANALYTICS_CATEGORY_AUDIO, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
					result = true;
					break;
				case 15:
					this.playTrack(index);
					Analytics.sendEvent(ANALYTICS_CATEGORY_AUDIO, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);		
					result = true;
					break;				
				// Pause and stop act only when the row is the current track and the service queue
				// is this playlist.
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean queueIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						if (queueIsCurrent && playlist.isCurrentIndex(index))
						{	
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent startIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							this.startService(startIntent);
						}
					}
					result = true;
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						boolean queueIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						if (queueIsCurrent && playlist.isCurrentIndex(index))
						{					
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent startIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							this.startService(startIntent);
						}
					}	
					result = true;
					break;
				// For the current track of the service queue, the player seeks to 0 and the cached
				// position is zeroed. For any other row, only the cached position is zeroed, which
				// needs a bound cache service. The rows are redrawn only when something changed.
				case 18:
					boolean doRefresh = false;
					
					if (audioService != null && playlist != null)
					{
						boolean queueIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						
						if (queueIsCurrent && playlist.isCurrentIndex(index))
						{					
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setPosition(playlist.getItemUri(index), 0);
							}
							doRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(playlist.getItemUri(index), 0);
							doRefresh = true;
						}						
					}
					
					if (doRefresh)
					{
						BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
						if (listAdapter != null)
						{
							listAdapter.notifyDataSetChanged();
						}
					}
					result = true;
					break;
				// Deletes the cached file through the bound service, or with a DELETE intent when
				// none is bound.
				case 19:
					AudioItem deleteItem = playlist != null ? playlist.getItem(index) : null;
					if (deleteItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFile(deleteItem.getUri());
						}
						else
						{
							Intent deleteIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dorvitor.english.extra.FROM_URI", deleteItem.getUri());
							this.startService(deleteIntent);
						}
					}
					result = true;
					break;
			}
		}
		
		if (!result)
		{
			result = super.onContextItemSelected(item);
		}		
		return result;
	}
    
	/**
	 * Inflates the music controls, wires the buttons, restores the dialog and title state, and
	 * then obtains a playlist. When the manager is idle, an expandable playlist is requested with
	 * LOAD and an age limit, and any other playlist is built directly from the resource arrays and
	 * shown. When the manager is busy, the screen waits for its broadcast and shows the spinner if
	 * it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	        
		setContentView(R.layout.audio_list);
		
		View v = this.findViewById(R.id.music_controls);
		
		// The view with this id is used as a ViewStub; when inflation returns null, the stub is
		// hidden.
		ViewStub viewStub = (ViewStub)v;
		if (viewStub != null)
		{        	
			viewStub.setLayoutResource(R.layout.music_controls);
			
			// NO_ID keeps the inflated layout's own root id, so lookups by the layout's ids keep
			// working.
			viewStub.setInflatedId(View.NO_ID);
			
			v = viewStub.inflate();
			
			if (v == null)
			{
				viewStub.setVisibility(View.GONE);
			}
			else
			{
				TextView statusText = (TextView)v.findViewById(R.id.track_title);
				if (statusText != null)
				{        
					try
					{
						statusText.setTextColor(ColorParser.parse(DEFAULT_STATUS_TEXT_COLOR));
					}
					catch (IllegalArgumentException e) { }
				}
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null)
		{	        
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{	        
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		
		View repeatBox = this.findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);
		
		if (this.themeId == -1)
		{
			this.themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, this.themeId);
		}        

		ListView listView = this.getListView();
		this.registerForContextMenu(listView);
		
		this.backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63653_background_image);       
		}
		
		// True if the track info dialog was showing or being prepared
		boolean trackInfoActive = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);				
			// A pending item or a visible info dialog both count as the dialog being active.
			trackInfoActive = pendingTrackItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);				
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(NOW_PLAYING_TEXT);
			if (statusText != null)
			{
				this.setTrackTitle(statusText);
			}
			
			// Restoring the pending-spinner flag lets onCreateOptionsMenu show the spinner again
			// after recreation.
			this.refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		
		// Only a start without saved state lets refreshListAdapter start playback once.
		this.initialSync = savedInstanceState == null;
		
		if (!Audio63653_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if this is a playlist type which can be expanded
			this.playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio63653_track_types, R.array.Audio63653_track_files);
			
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				
				// One day, unless the track info dialog is involved
				long initiateMaxAge = 0;
				if (!this.showingTrackInfo && !trackInfoActive)
				{
					initiateMaxAge = 86400000L;
				}

				Intent playlistLoaderIntent = new Intent("com.dorvitor.english.Audio63653.PlaylistManager.action.LOAD", null,
						this, Audio63653_PlaylistManager.class);
				
				playlistLoaderIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				
				playlistLoaderIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", initiateMaxAge);
				
				this.startService(playlistLoaderIntent);
			}
			else
			{
				this.playlist = new PlaylistBuilder(this).setId(PLAYLIST_ID)
									.setTracks(this,
										R.array.Audio63653_track_files,
										R.array.Audio63653_track_titles,
										R.array.Audio63653_track_descriptions,
										R.array.Audio63653_track_types)
										.setLoadMode(PlaylistLoadMode.AUTOMATIC)
										.setPlayOrder(this.getShuffleMode())
										.setRepeatMode(this.getRepeatMode())
										.setOwner(this.getClass().getName())
										.build();
				
				this.refreshListAdapter(listView);
			}				
		}
		else
		{
			// Playlist is being loaded or expanded				
			if (savedInstanceState == null)
			{
				// On recreation during a load, the flags restored from the bundle are kept; only a
				// fresh start recomputes them.
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio63653_track_types, R.array.Audio63653_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio63653_PlaylistManager.isExpanding(this))
			{
				this.showRefreshAction();
			}
		}						

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();
		
		EulaChecker.showEulaIfNeeded(this);		

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}    	              
	}
	
	/**
	 * Entries are offered only for a valid playlist index. The item id is the unshifted row
	 * position, and onContextItemSelected adds trackOffset again. Track info needs a non-null
	 * item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int selectedItemIndex = info.position + trackOffset;
		
		if (this.playlist != null && this.playlist.isValidIndex(selectedItemIndex))			
		{
			AudioItem item = playlist.getItem(selectedItemIndex); 
			
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());		
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);		
			}

			if (this.ringtoneEnabled && hasTelephony())
			{
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled)
			{
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled)
			{
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled)
			{
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Each managed dialog is created here and then refreshed by onPrepareDialog whenever it is
	 * shown. Cancelling the progress dialog goes to CancelTaskListener3, and the track info layout
	 * is kept in trackInfoView for filling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);				
				break;

			case DIALOG_GETTING_TRACK_INFO:
			
				ProgressDialog progressDialog = new ProgressDialog(this);									
				dialog = progressDialog;				
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTaskListener3(this));
				break;

			case DIALOG_TRACK_INFO:
				{
					LayoutInflater trackInfoInflater = LayoutInflater.from(this);				
					this.trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
					dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DismissClickListener(this)).						
						setOnCancelListener(new DismissCancelListener(this)).
						create();
				}
				break;
				
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}	
	
	/**
	 * The share item gets an intent built now from the current track, and the refresh item is kept
	 * only when needRefreshAction is set. A spinner requested before the menu existed is applied
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (this.shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null)
			{					
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");				
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(menuInflater, menu);
		
		if (this.needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (this.refreshInProgress)
			{
				this.showRefreshAction();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);		
	}
	
	/**
	 * Stops the blinker, cancels any running info task and drops the service, pending item and
	 * background image references.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		timeBlinker.stop();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		this.pendingTrackItem = null;
		
		this.audioService = null;
		
		if (backgroundImage != null)
		{					
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);		
			backgroundImage = null;
		}		
	}
    
	/**
	 * The row position plus trackOffset gives the playlist index; negative results start nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		int trackIndex = position + trackOffset;

		if (trackIndex >= 0)
		{
			this.playTrack(trackIndex);
			Analytics.sendEvent(ANALYTICS_CATEGORY_AUDIO, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);			
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * The shuffle options leave result false, so they also reach ActionBarHelper and super. The
	 * repeat options count as handled only when a playlist exists. Go-to-current scrolls only when
	 * the service queue is this playlist and it has a current index.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    switch (item.getItemId()) {	
	    	case R.id.stop:
	    		if (this.audioService != null)
		    	{
		    		Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
		    				this.audioService.getClass());
		    		this.startService(stopIntent);	
		    	}	    		
	        	
	        	result = true;
	            break;
	            
	    	case R.id.refresh:
	    		// The scroll position is saved first, so the refreshListAdapter call after the
	    		// expanded-playlist broadcast puts the list back where it was.
	    		saveListPosition();
	    		
	    		this.expandPlaylist();
	    		
	    		Analytics.sendEvent(ANALYTICS_CATEGORY_AUDIO, ANALYTICS_ACTION_REFRESH, ANALYTICS_LABEL);
	    		Analytics.trackSecondaryEvent(ANALYTICS_CATEGORY_AUDIO, ANALYTICS_ACTION_REFRESH, null);    		
	    		
	    		result = true;
	            break;
	    	
			case R.id.share:
				this.startActivity(createShareIntent());			
				result = true;
				break;
				
			case R.id.shuffle_mode_on:
				this.setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
		
			case R.id.goto_current_track:
				if (isPlaylistPlaying() && playlist.getCurrentIndex() != -1)
				{
					// The list row is the playlist index minus trackOffset.
					getListView().setSelection(playlist.getCurrentIndex() - trackOffset);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
		}
        
        if (!result)
        {
        	result = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
	/**
	 * The list position and player state are saved on every pause, so refreshListAdapter can
	 * restore them later.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		
		saveListPosition();
		
		this.retainingConfig = false;
	}
	
	/**
	 * For the track info dialog, the artist, album, year, stream and description sections each
	 * appear only for non-empty text and are otherwise hidden with their heading and line; a
	 * missing title shows track_has_no_title. For the getting-info dialog, a metadata task is
	 * started according to the pending item's type, and its callback receives the result.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{										
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(this.getString(R.string.track_has_no_title));						
					}
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}				
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);				
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}				
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}				

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);				
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}				
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}	
				
				View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);				
				TextView scTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (scHeadingView != null)
					{
						scHeadingView.setVisibility(View.VISIBLE);
					}
					if (scLine != null)
					{
						scLine.setVisibility(View.VISIBLE);
					}
					if (scTextView != null)
					{
						scTextView.setText(trackInfoShoutcast);
						scTextView.setVisibility(View.VISIBLE);
					}
				}				
				else
				{
					if (scHeadingView != null)
					{
						scHeadingView.setVisibility(View.GONE);
					}
					if (scLine != null)
					{
						scLine.setVisibility(View.GONE);
					}
					if (scTextView != null)
					{
						scTextView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);								
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);				
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll restore is posted instead of run directly, so it executes
						// after this method returns.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);						
						if (scrollView != null)
						{
							scrollView.post(new ScrollToPositionRunnable8(this, scrollView));
						}
					} 
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Live streams use RemoteTrackInfoTask on the URI. Assets open a file descriptor from
			// the app's assets. Every other item uses MetadataLoadTask on the URI.
			AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.getType().isLiveStream())
				{ 
					this.pendingTrackItem = trackItem;
					
					StreamInfoDialogCallback callback = new StreamInfoDialogCallback(this, trackItem);																				
					RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
					this.infoTask = infoTask;
					infoTask.execute(new String[] { trackItem.getUri() });					
				}
				else
				{
					this.pendingTrackItem = trackItem;
					
					MediaMetadataDialogCallback callback = new MediaMetadataDialogCallback(this, trackItem);
					
					if (trackItem.isAsset())
					{
						MetadataRetrieverTask infoTask = new MetadataRetrieverTask(callback);
						this.infoTask = infoTask;
						try
						{
							String audioFilename = trackItem.getUri();
							String dir = (playlist != null) ? playlist.getFolder() : null;
							
							// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty
							// or null folder opens "a.mp3" as it is.
							if (dir != null && !"".equals(dir))
							{
								audioFilename = dir + "/" + audioFilename; 
							}
							
							AssetFileDescriptor descriptor = getAssets().openFd(audioFilename);
							
							infoTask.execute(new AssetFileDescriptor[] { descriptor });
						}
						catch (IOException e)
						{     
							// On failure, the task and pending item are dropped and the error
							// runnable is posted rather than run in place.
							e.printStackTrace();
							
							this.infoTask = null;
							this.pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new AssetErrorInfoRunnable2(this, trackItem));
							}
						}
					}
					else
					{ 			            		
						MetadataLoadTask infoTask = new MetadataLoadTask(callback);
						this.infoTask = infoTask;
						infoTask.execute(new String[] { trackItem.getUri() });		            		
					}
				}
			}
			else
			{
				if (handler != null)
				{					
					handler.post(new UnableToGetInfoRunnable5(this));
				}

				Analytics.trackSecondaryEvent(ANALYTICS_CATEGORY_AUDIO, ANALYTICS_ACTION_SHOW_TRACK_INFO, "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_ABOUT)
		{
			DialogFactory.prepare(dialog);
		}
	}	
    
	/**
	 * Checks the submenu entry that matches the stored modes each time the menu is prepared; an
	 * unexpected repeat mode checks the off entry.
	 */
	@Override	
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{            		
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem selectedMode = shuffleMenu.findItem(this.getShuffleMode() == PlayOrder.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on
						);
				if (selectedMode != null)
				{
					selectedMode.setChecked(true);
				}
			}
		}
		
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{            		
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null)
			{
				RepeatMode repeatMode = this.getRepeatMode();
				int repeatModeId;
				switch (repeatMode)
				{
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;                
				}
				MenuItem selectedMode = repeatMenu.findItem(repeatModeId);
				if (selectedMode != null)
				{
					selectedMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable)
		{
			LifecycleTracker.onRestart();
		}				
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The list state is only held here; onResume applies it.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Applied once, after the list exists, and then cleared so later resumes keep the current
		// scroll.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleTracker.onResume(this);		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list state, the info dialog state and its texts, the refresh flags and the title.
	 * The dialog's scroll offset is captured only while the dialog is showing.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	listState = getListView().onSaveInstanceState();
    	savedInstanceState.putParcelable(LIST_STATE, listState);
    	
    	if (this.pendingTrackItem != null)
    	{
    		savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    	}
    	savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    	
    	if (this.showingTrackInfo && this.trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);						
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
    	}
    	
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);		
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    	
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);		
		
		savedInstanceState.putString(NOW_PLAYING_TEXT, statusText);
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds with the START action unless the service is already bound or a bind is pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			
			startIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);        	
			
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);				
		}
		
		// Each receiver is registered only when its field is null, matching the
		// unregister-and-null steps in onStop.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63653$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63653$SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (this.playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio63653$PlaylistManagerReceiver(this);
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, playlistFilter);			
			}
		}
		
		this.updateSeekBar();
		
		Analytics.trackScreen(this, ANALYTICS_CATEGORY_AUDIO);
	}
    
	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds the
	 * service, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist in case it was changed
		if (this.playlistExpandable)
		{
			// Skipping the save while the manager is saving or expanding avoids sending a second
			// request during that work.
			if (!Audio63653_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistToFile();
			}
		}
		
		if (this.cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}		
		
		// bindRequested alone also leads to an unbind, which covers a bind that has not connected
		// yet.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;				
		}
		
		if (this.audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (this.ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping the cached views makes the next updateSeekBar and setTrackTitle look them up
		// again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();		
		LifecycleTracker.onStop(this);
	
		Analytics.startSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	// Static members that this screen's service connections and progress updater call.

	static boolean refreshPlayerViews() {
		return false;
	}

	static boolean isAutoResumeEnabled() {
		return false;
	}
}
