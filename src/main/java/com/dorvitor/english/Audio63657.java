package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

/**
 * Lists the tracks of one playlist and drives playback through AudioService. The service binding
 * and all three receivers are set up in onStart and released in onStop, so playback UI updates
 * arrive only while the activity is started.
 */
public class Audio63657 extends SherlockListActivity implements View.OnClickListener
{
	// Dialog box IDs
	private static final int DIALOG_ABOUT_AUDIO = 0;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private View trackInfoView;
	AudioService audioService;
	private Audio63657$AudioServiceReceiver audioServiceReceiver;
	private Audio63657$SetRingtoneReceiver ringtoneReceiver;
	private Audio63657$PlaylistManagerReceiver playlistManagerReceiver;
	
	private CacheUpdateTaskV1 cacheUpdateTask;
	private boolean retainingInstance;
	
	// Keys used to store state data in onSaveInstanceState(Bundle).
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LIST_STATE_KEY = "listState";
	private static final String SHOW_PROGRESS_INDICATOR = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	
	// Identifiers for Context Menu items
	private static final int SET_RINGTONE_CM_ID = 1;
	private static final int SET_NOTIFICATION_SOUND_CM_ID = 2;
	private static final int SET_ALARM_SOUND_CM_ID = 3;
	private static final int SHARE_CM_ID = 4;
	private static final int SHOW_TRACK_INFO_CM_ID = 6;
	private static final int PLAY_NOW_CM_ID = 14;
	private static final int PLAY_NEXT_CM_ID = 15;
	private static final int PAUSE_CM_ID = 16;
	private static final int STOP_CM_ID = 17;
	private static final int DOWNLOAD_ID = 11;
	private static final int DOWNLOAD_BACKGROUND_ID = 12;
	private static final int DELETE_FROM_CACHE_ID = 13;
	private static final int RESET_POSITION_CM_ID = 18;
	private static final int DELETE_CM_ID = 19;

	int themeId = -1;
	private ImageView backgroundImage;
	
	// Codes used to identify ringtone types to be changed
	static private final int RINGTONE = 1;
	static private final int NOTIFICATION_SOUND = 2;
	static private final int ALARM_SOUND = 4;
	
	// Data values that determine whether menu items should be enabled or not
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	// Saved state of the list
	private Parcelable listState;
	
	// Text views that display the track title and current time and display the bottom of the
	// screen
	private TextView trackTitleView;
	TextView currentTimeView;
	private TextView totalTimeView;
	
	SeekBar seekBar;
	
	// Buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Track information shown in the track info dialog box
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	// Task for fetching track info
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	
	// Toast reused for status messages
	private Toast statusToast = null;
	
	// Media player type
	private PlayerType playerType = PlayerType.STREAM;
	
	// Connection to the audio service
	private ServiceConnection audioConnection = new AudioServiceConnection22(this);
	boolean serviceConnected = false;
	private boolean serviceBinding = false;
	
	// Auto play flag
	boolean autoPlayPending;
	boolean showingTrackInfo;
	boolean blinkHidden = false;
	String statusText;
	
	// A playlist
	Playlist playlist;
	PlaylistLoader loadingTask;
	private boolean playlistExpandable;
	
	private ServiceConnection cacheConnection = new CacheServiceConnection23(this);
	private boolean progressPending;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private int playlistOffset;
	AudioCacheService audioCacheService;
	
	private static boolean enabled = true;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	// Display rotation
	private int displayRotation = -1;
	
	// Handler used for tasks that update the UI.
	private final Handler uiHandler = new Handler();
	
	boolean cacheServiceBound;
	
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkTask22(this));
	
	// Updates the seek bar while a track is playing
	Runnable progressUpdater = new ProgressUpdater22(this);
	
	/**
	 * Creates a long description of a track. The result is often displayed as the title of the
	 * activity.
	 * 
	 * @param item		The AudioItem describing the track.
	 * 
	 * @return A string describing the track.
	 */
	private String buildTrackDescription(final AudioItem item)
	{
		// Example: title "Intro", artist "Ann", album "Live", year "Y" give "Intro (Ann, Live,
		// Y)". Without an artist this becomes "Intro (Live, Y)". Without a title the URI alone is
		// used, with no parentheses or second URI.
		String trackDescription = "";
		
		if (item != null)
		{
			final String trackTitle = item.getTitle();
			
			if ((trackTitle == null) || (trackTitle.length() <= 0))
			{
				String uri = item.getUri();
				
				if ((uri != null) && (uri.length() > 0))
				{
					trackDescription = item.getUri();
				}
			}
			else
			{
				trackDescription = trackTitle;
				
				final String trackArtist = item.getArtist();
				final String trackAlbum = item.getAlbum();
				final String trackYear = item.getYear();
				
				final boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				final boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				final boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear)
				{
					trackDescription += " (";
					
					if (hasArtist)
					{
						trackDescription += trackArtist;
						
					    if (hasAlbum)
					    {
					    	trackDescription += ", " + trackAlbum;
					    }
					    
					    if (hasYear)
					    {
					    	trackDescription += ", " + trackYear;
					    }
					}
					else if (hasAlbum)
					{
						trackDescription += trackAlbum;
						
					    if (hasYear)
					    {
					    	trackDescription += ", " + trackYear;
					    }
					}
					else if (hasYear)
					{
						trackDescription += trackYear;
					}
					
					trackDescription += ")";
				}
				
				// The URI is appended only to titled tracks, separated by one space.
				if (item.shouldShareUri())
				{
					if (trackDescription.length() > 0)
					{
						trackDescription += " ";
					}
					
					trackDescription += item.getUri();
				}
			}
		}
		
		// The description is always wrapped in the listening_to format, even when it is empty or
		// the item is null.
		return getString(R.string.listening_to, trackDescription);
	}
	
	/**
	 * Checks whether it is possible to set a track as the ringtone, notification sound, or
	 * alarm sound and does so if possible. Otherwise a Toast message is displayed.
	 * 
	 * @param position		The position of the track in the playlist.
	 * @param type			Either RINGTONE, NOTIFICATION_SOUND, or ALARM_SOUND.
	 */
	private void setAsRingtone(int position, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// then telephony for ringtones. Each failure shows its own toast and starts nothing.
		final String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{			
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (!item.getType().isLiveStream())
					{
						// Only ringtones need telephony. Notification and alarm sounds may be set
						// on devices without a phone.
						if ((isTelephonyAvailable()) || (type != RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Changes the list adapter and moves the list to the correct position.
	 */
	void updateListAdapter(final ListView listView)
	{		
		if (listView != null)
		{
			// The adapter is created once. Later calls only swap its playlist, so the list keeps
			// the same adapter.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63657));
			}
			else
			{
				PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			
			if (settings != null)
			{
				// Missing keys restore the list to row 0 with no offset.
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				final ListView list = getListView();
				list.setSelectionFromTop(index, top);
			}
			
			// If auto play is pending, decide once whether to start the first track
			if (autoPlayPending)
			{
				// autoPlayPending stays set until both the playlist and the service exist, so a
				// later call, such as one made after the playlist loads, makes the decision
				// instead.
				if ((playlist != null) && (audioService != null))
				{
					boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					
					// Track 0 is started if the service is idle and holds a different playlist.
					if (audioService.isIdle() && !serviceHasPlaylist)
					{
						playTrack(0);
					}
					
					// Cleared after one decision, whether or not playback was started, so auto
					// play is attempted at most once per creation.
					autoPlayPending = false;
				}
			}
		}
	}
	
	/**
	 * Updates the image that indicates whether shuffle is off or on.
	 * 
	 * @param mode		A value indicating whether tracks are played in SEQUENTIAL or
	 * 					SHUFFLE order.
	 */
	private void updateShuffleIndicator(PlayOrder mode)
	{
		final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleImage != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies a change to the order in which tracks are played, shuffled or sequential.
	 * 
	 * @param mode		The new order.
	 * @param text		Status text to be displayed as a toast popup. If null, no pop up
	 * 					is displayed.
	 */
	private void applyShuffleMode(PlayOrder mode, final String text)
	{
		if (playlist != null)
		{
			playlist.setPlayOrder(mode);
			
			// A shuffled order is rebuilt each time shuffle mode is applied, including when it was
			// already on.
			if (mode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = null;
		
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.setPlayOrder(mode);
			
			// A second shuffle is skipped when the service's playlist already has the same order
			// as this activity's playlist, so the two stay in the same order.
			if ((mode == PlayOrder.SHUFFLE) &&
				((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)))
			{
				audioServicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
			
		// Write changes to preferences
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}
	
	/**
	 * Updates the repeat mode indicator.
	 * 
	 * @param mode		Indicates whether all tracks are repeated, one track is repeated,
	 * 					or no tracks are repeated.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImage != null)
		{
			switch (mode)
			{
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Applies a change to the repeat mode.
	 * 
	 * @param mode		The new repeat mode.
	 * @param text		Text to display as toast pop up. If null, no pop up is displayed.
	 */
	private void applyRepeatMode(RepeatMode mode, final String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
			
		// Write changes to preferences
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}
	
	/**
	 * Displays a toast pop up.
	 * 
	 * @param text		The text to display.
	 */
	private void showToast(final String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// One toast is reused, so rapid mode changes replace its text instead of queuing
			// several toasts.
			if (statusToast == null)
			{
				// Create a toast but give it an empty string to start with
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null)
			{
				// Set the message text and display the toast
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Shows or hides the "Play" and "Pause" buttons depending on whether the player is playing.
	 * 
	 * @param playing		True if the player is playing, false otherwise.
	 */
	void updatePlayPauseButtons(final boolean playing)
	{
		// Pause is shown only when playing and the service holds this activity's playlist.
		// Otherwise Play is shown, and exactly one of the two is visible.
		final boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Checks whether a file for the given URI exists in the audio cache.
	 * 
	 * @param uri		The URI of the track.
	 * 
	 * @return True if the cache service is connected and the cached file exists.
	 */
	boolean isCached(final String uri)
	{
		// The checks short-circuit, so getFilePath is never called without a bound cache service
		// or with a null or empty URI.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Starts playing the track at the given index or pauses/resumes playing of the current track.
	 * 
	 * @param position		The position in the playlist of the track to play.
	 */
	private void playTrack(final int position)
	{
		// Update the playlist
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		// The list adapter must already be set, because the item is read from the adapter at this
		// position.
		AudioItem currentItem = ((AudioItem) getListAdapter().getItem(position));
		
		// Start playing
		if ((currentItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);

			startService(intent);
			
			// Clearing the cached view makes updateSeekBar fetch the title from the service again,
			// because it only sets the title while trackTitleView is null.
			trackTitleView = null;
			
			// With no connection yet, the seek bar is updated later, once the service connects. A
			// bind already in progress is marked through serviceBinding so onStart does not bind a
			// second time.
			if (!serviceConnected)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track selected
	 * when the service was playing from an equivalent playlist.
	 * 
	 * @param newPlaylist	The newly loaded playlist.
	 */
	final void syncServicePlaylist(final Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			
			if (audioServicePlaylist != null)
			{
				
				// When the service already holds the activity's playlist instance, the index lookup
				// is skipped and only the player state is copied. Otherwise the new playlist is
				// handed over only if it is the same as the service's playlist. Any other playlist
				// returns early and leaves the service untouched.
				if (audioServicePlaylist != playlist)
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The track was playing from the other playlist, so try to find it on
					// the new playlist.
					int currentTrack = audioServicePlaylist.getCurrentIndex();
					
					// The saved index is trusted only if the new playlist's item at that index is
					// the service's current track. Otherwise the track is searched for by item
					// first, then by URI. An index of -1 means no current track.
					if (!newPlaylist.isValidIndex(currentTrack) ||
						!AudioItem.isSame(newPlaylist.getItem(currentTrack),
								audioService.getCurrentItem()))
					{
						// The track wasn't found by index, look it up
						final AudioItem currentAudioItem = audioService.getCurrentItem();
						
						if (currentAudioItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentAudioItem);
							
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(currentAudioItem.getUri());
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					
					// An index that is not valid, such as -1 when the track was not found, leaves
					// the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				
				// The service's player state is copied so the list rows show the same playing or
				// paused state as the service.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Changes the text for the total player time. Must be called on the UI thread.
	 * 
	 * @param text		The new text for the total player time.
	 */
	private void setTotalTime(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Converts a ringtone type into its string value, as in "ringtone," "notification sound,"
	 * or "alarm sound."
	 * 
	 * @param type		Either RINGTONE, NOTIFICATION_SOUND, or ALARM_SOUND.
	 * 
	 * @return A string that uses the type.
	 */
	private String getRingtoneTypeName(final int type)
	{
		String s = null;
		
		switch (type)
		{
		case RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case NOTIFICATION_SOUND:
			s = getString(R.string.notification_sound);
			break;
		case ALARM_SOUND:
			s = getString(R.string.alarm_sound);
			break;
		default:
			// Only RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are accepted. Any other code
			// throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return s;
	}
	
	/**
	 * Sets the text for the current player time. Must be called on the UI thread.
	 * 
	 * @param text		The new text for the current player time.
	 */
	void setCurrentTime(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Sets the text for the track title. Must be called on the UI thread.
	 * 
	 * @param text		The new text for the track title.
	 */
	final void setTrackTitle(final String text)
	{
		// statusText is kept even when the view is missing. It is saved with the instance state
		// and reapplied in onCreate.
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Loads an expanded version of the playlist that includes files other than those specified
	 * in XML resources. For example, all the MP3 files in a folder might be added to an initially
	 * empty playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.dorvitor.english.Audio63657.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63657_PlaylistManager.class);
		// The playlist reaches the manager through the static setCurrentPlaylist, not the intent.
		// So it must be set before startService, and the intent carries only resource IDs and the
		// file name.
		Playlist newPlaylist = (new PlaylistBuilder(this)).setId("Audio63657/playlist_470565_492409_63657")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		
		if (newPlaylist != null)
		{
			Audio63657_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63657_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63657_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63657_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63657_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63657_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
			// ERROR_EXPANDING, hides it.
			showProgressIndicator();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Gets the repeat mode the user last selected.
	 * 
	 * @return The user's last selected repeat mode. By default, OFF is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeat = null;
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		
		if (settings != null)
		{
			// Enum.valueOf never returns null and throws IllegalArgumentException for a stored
			// name it does not know. So the fallback below runs only when no preferences object is
			// returned, and a missing key gives OFF.
			repeat = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
						RepeatMode.OFF.name()));
		}
		
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = RepeatMode.OFF;
			}
		}
		
		return repeat;
	}
	
	/**
	 * Gets the play order the user last selected.
	 * 
	 * @return The user's last selected play order. By default, SEQUENTIAL is returned.
	 */
	final PlayOrder getShuffleMode()
	{
		PlayOrder shuffle = null;
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		
		if (settings != null)
		{
			// Enum.valueOf never returns null, so the fallback below runs only without a
			// preferences object. A missing key gives SEQUENTIAL.
			shuffle = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE",
						PlayOrder.SEQUENTIAL.name()));
		}
		
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				shuffle = audioService.getPlayOrder();
			}
			else
			{
				shuffle = PlayOrder.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}
	
	/**
	 * Saves the current scrolling position in the list.
	 */
	private void saveListPosition()
	{
		// The first visible row plus the pixel top of its view lets setSelectionFromTop restore a
		// partial scroll. For example, row 12 scrolled 30 px up is saved as index 12, top -30.
		final int index = getListView().getFirstVisiblePosition();
		int top;
		final View firstView = getListView().getChildAt(0);
		
		if (firstView == null)
		{
			top = 0;
		}
		else
		{
			top = firstView.getTop();
		}
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
	
	/**
	 * Indicates whether the audio service is using this activity's playlist.
	 * 
	 * @return True if the activity has created a playlist and it is the playlist of the
	 * audio service.
	 */
	final boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = false;
		
		if ((audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			isPlaying = true;
		}
		
		return isPlaying;
	}
	
	/**
	 * Check whether telephony is available.
	 * 
	 * @return true if the phone type is not TelephonyManager.PHONE_TYPE_NONE.
	 */
	private boolean isTelephonyAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as telephony being available.
		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Creates and initializes an Intent for sharing a URL to this content.
	 * 
	 * @return A proper Intent for sharing this content.
	 */
	private Intent createShareIntent()
	{
		String playText = "";
		
		if ((audioService != null) && audioService.isPrepared())
		{
			// Listening to a track
			String title = audioService.getNowPlayingText();

			// The no_track text is not shared as a title. The app title is used instead once
			// nothing else is found.
			if ((title != null) && (title.length() > 0) &&
				!title.equals(getString(R.string.no_track)))
			{
				playText = getString(R.string.listening_to, title);
			}
			else
			{
				playText = "";
			}
			
			final AudioItem currentItem = audioService.getCurrentItem();
			
			if ((currentItem != null) && currentItem.shouldShareUri())
			{
				if (playText.length() > 0)
				{
					playText += " ";
				}

				playText += currentItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			// A playlist has been created, but the service is not currently playing it.
			playText = buildTrackDescription(playlist.getCurrentItem());
		}
		
		if (playText.length() == 0)
		{
			playText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
		
		return shareIntent;
	}
	
	/**
	 * Turns on the progress indicator if the refresh menu item is set. Otherwise flags the
	 * progress indicator to be shown as soon as the menu item is created.
	 */
	private void showProgressIndicator()
	{
		// The options menu may not exist yet. In that case progressPending records the request,
		// and onCreateOptionsMenu calls this again once the refresh item exists.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The flag is cleared once the spinner is applied. It is saved in onSaveInstanceState,
			// so a request still pending survives recreation.
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	/**
	 * Hides the progress indicator.
	 */
	final void hideProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	/**
	 * Stops the time blinker and shows the current time.
	 */
	final void stopBlinking()
	{
		// Nothing stops until the current time view has been looked up.
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts the time blinker.
	 */
	final void startBlinking()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}
	
	/**
	 * Moves the seek bar back to the start and resets the current time.
	 */
	final void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Updates the shuffle and repeat indicators from the saved modes.
	 */
	final void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Updates the seek bar, creating it if needed.
	 */
	final void updateSeekBar()
	{
		// The seek bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The maximum is the service's duration, so progress values are in the same
					// units as getPosition.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					// A position of -1 means the position is unknown, and it is shown as 0:00. A
					// duration of -1 below is handled the same way.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					// The progress updater runs one second later and only while playing. A paused
					// or preparing track leaves the bar where it is.
					if (audioService.isPlaying())
					{
						// Post a Runnable to update the progress after one second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarListenerV1(this));

		        updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The bar is disabled when the service is not playing this activity's playlist, so
				// dragging cannot seek a track from another playlist.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Saves the current playlist in persistent storage.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.dorvitor.english.Audio63657.PlaylistManager.action.SAVE", null,
				this, Audio63657_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63657_playlist.json");
		// As in expandPlaylist, the playlist is handed over statically before the service starts.
		Audio63657_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Called when a child activity finishes.
	 * 
	 * @param requestCode	Identifier from the intent used to start the child activity.
	 * @param resultCode	A result code indicating the status of the child activity.
	 * @param data			An Intent representing the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Notifies the lifecycle tracker before going back.
	 */
	@Override
	public void onBackPressed()
	{
		// The tracker is notified before super, which may finish the activity.
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}

	/**
	 * Checks the ID of the button that was pressed and does the appropriate action.
	 * 
	 * @param button		The button that was clicked.
	 */
	@Override
	public void onClick(final View button)
	{
		if (button != null)
		{
			int id = button.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 with no playlist.
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", ((playlist != null)
							? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
			        Analytics.sendEvent("Audio", "Play", "Audio63657");
				}
			}
	        else if (id == R.id.pause)
	        {
	        	if (audioService != null)
	        	{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        }
	        else if (id == R.id.stop)
	        {
	        	if (audioService != null)
	        	{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        }
	        else if (id == R.id.prev)
	        {
	        	// When the service is playing this playlist, the command goes to the service.
	        	// Otherwise only the local selection moves and the list is redrawn.
	        	if (isPlayingCurrentPlaylist())
	        	{
	    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    			startService(intent);
	        	}
	        	else if (playlist != null)
				{
	        		playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        }
	        else if (id == R.id.next)
	        {
	        	if (isPlayingCurrentPlaylist())
	        	{
	    			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    			startService(intent);
	        	}
	        	else if (playlist != null)
				{
	        		playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        }
	        else if (id == R.id.indicator_shuffle_box)
	        {
	        	if (getShuffleMode() == PlayOrder.SEQUENTIAL)
	        	{
					applyShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	}
	        	else
	        	{
					applyShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        }
	        else if (id == R.id.indicator_repeat_box)
	        {
	        	RepeatMode repeat = getRepeatMode();
	        	
	        	// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	        	switch (repeat)
	        	{
	        	case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
	        	}
	        }
		}
	}
	
	/**
	 * Performs an action when the user selects a context menu item.
	 * 
	 * @param item		The item selected by the user.
	 * 
	 * @return true if the selected item is one of those handled by this method.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean matchedID = true;
		final int selectedItemID = item.getItemId();
		
		if (selectedItemID != -1)
		{
			// The item ID holds the raw list row put there by onCreateContextMenu. Adding
			// playlistOffset turns it into a playlist index, and -1 means there is no row.
			final int selectedPosition = playlistOffset + selectedItemID;
			
			// The group ID chooses the action. The IDs come from the *_CM_ID and *_ID constants
			// and must stay distinct.
			switch (item.getGroupId())
			{
			case SET_RINGTONE_CM_ID:
				// The enable flags are checked again here, not only when the menu is built.
				if (ringtoneEnabled)
	        	{
					setAsRingtone(selectedPosition, RINGTONE);
	        	}
				break;

			case SET_NOTIFICATION_SOUND_CM_ID:
				if (notificationSoundEnabled)
	        	{
					setAsRingtone(selectedPosition, NOTIFICATION_SOUND);
	        	}
				break;

			case SET_ALARM_SOUND_CM_ID:
				if (alarmSoundEnabled)
	        	{
					setAsRingtone(selectedPosition, ALARM_SOUND);
	        	}
				break;

			case SHARE_CM_ID:
				Intent shareIntent = null;

				if (shareEnabled)
				{
					if (playlist != null)
					{
						Intent audioIntent = null;
						AudioItem currentItem = playlist.getItem(selectedPosition);

						if (currentItem != null)
						{
							String playText = buildTrackDescription(currentItem);

							if (playText.length() == 0)
							{
								playText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							}

							audioIntent = new Intent(Intent.ACTION_SEND);
							audioIntent.setType("text/plain");
							audioIntent.putExtra(Intent.EXTRA_TEXT, playText);
							shareIntent = audioIntent;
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
				break;

			case SHOW_TRACK_INFO_CM_ID:
				if (playlist != null)
				{
					final AudioItem currentItem = playlist.getItem(selectedPosition);

					if (currentItem != null)
					{
						
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to start the fetch task.
						trackInfoItem = currentItem;
						
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case PLAY_NOW_CM_ID:
				playTrack(selectedPosition);
		        Analytics.sendEvent("Audio", "Play", "Audio63657");
				break;

			case PLAY_NEXT_CM_ID:
				playTrack(selectedPosition);
		        Analytics.sendEvent("Audio", "Play", "Audio63657");
				break;

			case PAUSE_CM_ID:
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Pause, stop and reset position act only when the selected row is the
						// current track of the playlist the service is playing.
						final boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(selectedPosition);
						
						if (isCurrentItem)
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case STOP_CM_ID:
				if (audioService != null)
				{
					if (playlist != null)
					{
						final boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(selectedPosition);
						
						if (isCurrentItem)
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				
			case RESET_POSITION_CM_ID:
				if (audioService != null)
				{
					if (playlist != null)
					{
						final boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(selectedPosition);
						boolean refreshed = false;
						
						if (isCurrentItem)
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							// Resetting rewinds the current track to 0 and resets its cache entry
							// to 0. For other rows, only the cache entry is reset.
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.setPosition(playlist.getItemUri(selectedPosition), 0);
							}
							
							refreshed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getItemUri(selectedPosition), 0);
							refreshed = true;
						}
						
						if (refreshed)
						{
							final BaseAdapter adapter = (BaseAdapter) getListAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;
				
			case DELETE_CM_ID:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(selectedPosition);
					
					if (audioItem != null)
					{
						// If the cache service is bound it is called directly. Otherwise the same
						// request is sent as an intent that starts the service.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.getUri());
						}
						else
						{
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			
			case DOWNLOAD_ID:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(selectedPosition);
					
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						}
						else
						{
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							// AUTOPLAY true matches the third argument of startDownload() used in
							// the direct call above. The background download passes false in both
							// places.
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}
				        Analytics.sendEvent("Audio", "Play", "Audio63657");
					}
				}
				break;
			
			case DOWNLOAD_BACKGROUND_ID:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(selectedPosition);
					
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						}
						else
						{
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			
			case DELETE_FROM_CACHE_ID:
				if ((playlist != null) && (audioCacheService != null))
				{
					final AudioItem audioItem = playlist.getItem(selectedPosition);
					
					if (audioItem != null)
					{
						audioCacheService.deleteCachedFile(audioItem.getUri());
					}
				}
				break;
				
			default:
				matchedID = false;
				break;
			}
		}
		else
		{
			matchedID = false;
		}
		
		// Unmatched groups and an item ID of -1 fall through to the superclass.
		return matchedID || super.onContextItemSelected(item);
	}
	
	/**
	 * Performs any necessary initialization including initializing class variables and
	 * creating the views and assigning event handlers.
	 * 
	 * @param savedInstanceState	A Bundle containing the state saved by a previous
	 * 								instance of this Activity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (musicControlStub != null)
        {
        	musicControlStub.setLayoutResource(R.layout.music_controls);
        	// With an inflated ID of View.NO_ID, the inflated controls keep the ID given in
        	// their own layout.
        	musicControlStub.setInflatedId(View.NO_ID);
        	
        	View controlView = musicControlStub.inflate();
        	
        	if (controlView == null)
        	{
        		musicControlStub.setVisibility(View.GONE);
        	}
        	else
        	{
	            final TextView trackTitleText = (TextView) controlView.findViewById(R.id.track_title);

	            if (trackTitleText != null)
	            {
	        		// If the color cannot be parsed, the exception is ignored and the layout's own
	        		// text color remains.
	        		try
	        		{
	                    trackTitleText.setTextColor(ColorParser.parse("#bebebe"));
	        		}
	        		catch (IllegalArgumentException e)
	        		{
	        		}
	            }
        	}
        }
        
        // The control buttons live inside the inflated stub, so these lookups must run after
        // inflate().
        if (playButton == null)
        {
        	playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }
        
        final View shuffleBox = findViewById(R.id.indicator_shuffle_box);

        if (shuffleBox != null)
        {
        	shuffleBox.setOnClickListener(this);
        }

        final View repeatBox = findViewById(R.id.indicator_repeat_box);

        if (repeatBox != null)
        {
        	repeatBox.setOnClickListener(this);
        }
        
		Analytics.initTrackers(this);
		
		// -1 means no theme has been chosen yet for this instance.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null)
		{
			boolean enableUpNav = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
			ActionBarHelper.setupActionBar(actionBar, false, enableUpNav);
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		final ListView listView = getListView();
		
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
        
		if (backgroundImage != null)
		{
    		BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63657_background_image);
		}
		
		// True when track info was being shown or fetched before the activity was recreated
		boolean restoringTrackInfo = false;
        
        if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			// This key is present only while track info was still being fetched. A null result
			// means no fetch was in progress.
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo || (trackInfoItem != null);
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean(SHOW_PROGRESS_INDICATOR);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        // Auto play is only considered when the activity is created for the first time.
        autoPlayPending = (savedInstanceState == null);
        
        // When the playlist manager is not already loading, this instance starts the load.
        // Otherwise it only restores its flags and waits for the manager's broadcast.
        if (!Audio63657_PlaylistManager.isLoading(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio63657_track_types,
        			R.array.Audio63657_track_files);
        	
        	if (playlistExpandable)
        	{
        		// If the playlist is expandable, then the menu item to refresh the playlist
        		// should be displayed.
    			needRefreshAction = true;
    			long freshnessTimeout;
    			
    			// One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int, so the int
    			// product does not overflow before widening to long. While track info is being
    			// restored, a maximum age of 0 is passed instead.
    			if (showingTrackInfo || restoringTrackInfo)
    			{
    				freshnessTimeout = 0;
    			}
    			else
    			{
    				// One day, in milliseconds
    				freshnessTimeout = 1000 * 60 * 60 * 24;
    			}
    			
    			// Load a playlist that may expand in the background. Call updateListAdapter from
    			// the BroadcastReceiver.
	            Intent intent = new Intent("com.dorvitor.english.Audio63657.PlaylistManager.action.LOAD", null,
						this, Audio63657_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63657_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessTimeout);
				startService(intent);
        	}
        	else
        	{
        		// The playlist is not expandable. Load it in the foreground.
			    playlist = (new PlaylistBuilder(this))
			    		.setId("Audio63657/playlist_470565_492409_63657")
						.setTracks(this, R.array.Audio63657_track_files, R.array.Audio63657_track_titles,
								R.array.Audio63657_track_descriptions, R.array.Audio63657_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
			    // A non-expandable playlist is built synchronously from resources and shown at
			    // once. No PLAYLIST_LOADED broadcast is awaited.
			    updateListAdapter(listView);
        	}
        }
        else
        {
        	// After recreation the flags come from the saved Bundle. They are recomputed only on
        	// first creation.
        	if (savedInstanceState == null)
        	{
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio63657_track_types,
        				R.array.Audio63657_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	if (Audio63657_PlaylistManager.isExpanding(this))
        	{
        		showProgressIndicator();
        	}
        }
        
        // Make the volume control adjust the volume of the music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		
		if (display != null)
		{
	    	displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Creates a context menu that pops up when the user touches and holds on an item in the
	 * ListView.
	 * 
	 * @param menu		The ContextMenu that is being built.
	 * @param view		The view for which the context menu is being built.
	 * @param menuInfo	Extra information about the item for which the context menu should
	 * 					be shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu item ID stores the raw list row, info.position, and not this sum.
		// onContextItemSelected adds the offset again.
		int position = info.position + playlistOffset;
		
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			
	        if (audioItem != null)
	        {
	        	menu.setHeaderTitle(audioItem.getTitle());
	        	// The track info entry is offered only when the row has an item. The other entries
	        	// depend on the enable flags.
	        	menu.add(SHOW_TRACK_INFO_CM_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
	        }
	        else
	        {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

			// The ringtone entry also requires telephony. Notification and alarm sounds do not.
			if (ringtoneEnabled && isTelephonyAvailable())
			{
				menu.add(SET_RINGTONE_CM_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled)
			{
				menu.add(SET_NOTIFICATION_SOUND_CM_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled)
			{
				menu.add(SET_ALARM_SOUND_CM_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(SHARE_CM_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Creates the dialog with the given ID when it is shown for the first time.
	 * 
     * @param id		An integer identifying the dialog.
     * 
     * @return	The newly created dialog or null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id)
        {
        case DIALOG_ABOUT_AUDIO:
        	dialog = DialogFactory.create(this);
            break;
            
        case DIALOG_SHOW_TRACK_INFO:
        	final LayoutInflater layoutInflater = LayoutInflater.from(this);
        	// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
        	// reach its child views.
        	trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
        			.setView(trackInfoView).setPositiveButton(android.R.string.ok,
        						new DismissClickListenerV1(this))
        			.setOnCancelListener(new DismissCancelListenerV1(this)).create();
        	break;
        	
        case DIALOG_GETTING_TRACK_INFO:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new CancelTaskListenerV1(this));
        	dialog = progressDialog;
        	break;
        	
        default:
        	dialog = super.onCreateDialog(id);
        	break;
        }
        
        return dialog;
    }
	
	/**
	 * Creates the menu that appears when the user presses the Menu button.
	 * 
	 * @param menu		The list menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getSupportMenuInflater();
	    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    if (showShareAction)
	    {
		    final MenuItem shareItem = menu.findItem(R.id.share);

		    if (shareItem != null)
		    {
		    	ShareActionProvider shareActionProvider =
		    			(ShareActionProvider) shareItem.getActionProvider();
		    	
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

	    if (needRefreshAction)
	    {
		    // Keeping the refresh item lets showProgressIndicator swap in the spinner later.
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    
		    // A progress request made before the menu existed is applied now.
		    if (progressPending)
		    {
		    	showProgressIndicator();
		    }
	    }
	    else
	    {
	    	// Cleared so later progress calls do not touch an item that was removed from the menu.
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Frees resources and cleans up.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		timeBlinker.stop();
		
		
		if (trackInfoTask != null)
		{
			// The track info task is cancelled so it cannot report into a destroyed activity.
			// cancel(true) also interrupts a task that is running.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		this.audioService = null;
		
		if (backgroundImage != null)
		{
    		// Dropping the drawables releases the background bitmap along with the activity.
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
		}
	}

	/**
	 * Handles clicks on rows in the list. Starts the series of calls needed to start
	 * playing the track.
	 * 
	 * @param listView		The ListView to which the row belongs.
	 * @param view			The row that was clicked.
	 * @param position		The position of the row that was clicked.
	 * @param id			The ID of the row in the database. Ignored.
	 */
	@Override
	protected void onListItemClick(final ListView listView, final View view,
			int position, final long id)
	{
		final int playlistPosition = position + playlistOffset;
		
		// Negative indices, which can come from a negative offset, start nothing. The click still
		// reaches the superclass.
		if (playlistPosition >= 0)
		{
			playTrack(playlistPosition);
	        Analytics.sendEvent("Audio", "Play", "Audio63657");
		}
		
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Responds when the user selects an option menu item.
	 * 
	 * @param item		The selected item.
	 * 
	 * @return True if the event is handled, otherwise false.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
	    int menuItemID = item.getItemId();
	    boolean matchedID = true;
	    
	    switch (menuItemID)
	    {
    	case R.id.stop:
    		if (audioService != null)
    		{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
    		}
    		
    		break;
 	    
 	    case R.id.refresh:
 	    	saveListPosition();
 	    	expandPlaylist();
	        Analytics.sendEvent("Audio", "Refresh", "Audio63657");
	        Analytics.trackSecondaryEvent("Audio", "Refresh", null);
	    	break;
	    
	    case R.id.share:
	    	startActivity(createShareIntent());
	    	break;
	
	    case R.id.shuffle_mode_on:
	    	applyShuffleMode(PlayOrder.SHUFFLE, null);
	    	// matchedID is set to false after applying, so ActionBarHelper and the superclass also
	    	// see this item.
	    	matchedID = false;
	    	break;
	    	
	    case R.id.shuffle_mode_off:
	    	applyShuffleMode(PlayOrder.SEQUENTIAL, null);
	    	matchedID = false;
	    	break;
	    	
	    case R.id.repeat_mode_off:
			if (playlist != null)
			{
		    	applyRepeatMode(RepeatMode.OFF, null);
			}
			else
			{
				matchedID = false;
			}
	    	break;
	    	
	    case R.id.repeat_mode_single:
			if (playlist != null)
			{
		    	applyRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else
			{
				matchedID = false;
			}
	    	break;
	    	
	    case R.id.repeat_mode_all:
			if (playlist != null)
			{
		    	applyRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				matchedID = false;
			}
	    	break;
	    	
	    case R.id.goto_current_track:
	    	AudioService audioService = this.audioService;
	    	
	    	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	    			&& playlist.getCurrentIndex() != -1)
	    	{
	    		getListView().setSelection(playlist.getCurrentIndex() - playlistOffset);
	    	}
	    	else
	    	{
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	}
	    	break;

	  default:
		  matchedID = false;
		  break;
	    }
	    
	    if (!matchedID)
	    {
	    	// Items not handled above go to ActionBarHelper first, then to the superclass.
	    	matchedID = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	    }
	    
	    return matchedID;
	}
	
	/**
	 * Called when the current activity will be replaced in the foreground by another
	 * Activity. Saves the list position and clears the flag set when the instance is
	 * retained.
	 */
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		
		super.onPause();
		
		// The list position is written on every pause, and updateListAdapter reads it back.
		saveListPosition();
		
		retainingInstance = false;
	}
	
	/**
	 * Called just before a dialog is to be shown. Updates the dialog to display up-to-date
	 * track information.
	 * 
     * @param id		Identification of the dialog to prepare.
     * @param dialog	The dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			// Each optional field hides its heading, divider line and text together when the value
			// is null or empty, so the dialog shows no empty sections.
			if (showingTrackInfo && (trackInfoView != null))
			{
				// Set track title
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set artist or hide
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Set album or hide
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				// Set year or hide
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				// Set shoutcast info or hide
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Set description info or hide
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// new text.
							scrollView.post(new ScrollToEndRunnableV1(this, scrollView));
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem audioItem = trackInfoItem;
			
			// A null item means the dialog was shown without a pending selection, so only an error
			// message is shown.
			if (audioItem != null)
			{
				// "Show track info" was just selected and the dialog is just
				// now being shown, so kick off the task to get track info.
				final boolean isRemote = audioItem.getType().isLiveStream();
				
				// Live streams fetch their info from the remote URI. Other tracks read the
				// metadata locally.
				if (isRemote)
				{
					trackInfoItem = audioItem;
					
					StreamInfoDialogCallback22 listener = new StreamInfoDialogCallback22(this, audioItem);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
					trackInfoTask = remoteTask;
					
					remoteTask.execute(audioItem.getUri());
				}
				else
				{
					trackInfoItem = audioItem;
					
					ShowTrackInfoListenerV1 infoListener =
						new ShowTrackInfoListenerV1(this, audioItem);
					
					boolean useAssetFileDescriptor = audioItem.isAsset();

					if (useAssetFileDescriptor)
					{
						MetadataRetrieverTask localTask = new MetadataRetrieverTask(infoListener);
						trackInfoTask = localTask;
						
						try
						{
							AssetFileDescriptor afd;
							String uri = audioItem.getUri();
							// The path is "folder/uri" unless the playlist (not loaded yet) or the
							// folder is null or empty, for example folder "music" and uri "x.mp3"
							// give "music/x.mp3".
							String folderPath = (playlist != null) ? playlist.getFolder() : null;
							String assetPath = uri;
							
							if (folderPath != null)
							{
								if (!"".equals(folderPath))
								{
									assetPath = folderPath + "/" + uri;
								}
							}
							
							afd = getAssets().openFd(assetPath);
							localTask.execute(afd);
						}
						catch (final IOException e)
						{
							e.printStackTrace();
							// Clearing the task and the item keeps onSaveInstanceState from
							// recording a fetch that never started.
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (uiHandler != null)
							{
								uiHandler.post(new ShowErrorInfoRunnableV1(this, audioItem));
							}
						}
					}
					else
					{
						MetadataLoadTask localTask = new MetadataLoadTask(infoListener);
						trackInfoTask = localTask;
						localTask.execute(audioItem.getUri());
					}
				}
			}
			else
			{
				if (uiHandler != null)
				{
					uiHandler.post(new UnableToGetInfoToastV1(this));
				}
				
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_ABOUT_AUDIO)
		{
			DialogFactory.prepare(dialog);
		}
	}
	
	/**
	 * Called when the options menu is about to be displayed. Checks the menu items that
	 * match the current shuffle mode and repeat mode.
	 * 
	 * @param menu		The options menu.
	 * 
	 * @return True for the menu to be displayed otherwise false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
	    
	    if (shuffleMode != null)
	    {
	    	SubMenu shuffleSubmenu = shuffleMode.getSubMenu();

	    	if (shuffleSubmenu != null)
	    	{
	    		// The checked entry follows the saved mode, so it matches what the indicators
	    		// show.
	    		MenuItem checkItem = shuffleSubmenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ?
	    				R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	    		
	    		if (checkItem != null)
	    		{
	    			checkItem.setChecked(true);
	    		}
	    	}
	    }
	    
	    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
	    
	    if (repeatMode != null)
	    {
	    	SubMenu repeatSubmenu = repeatMode.getSubMenu();

	    	if (repeatSubmenu != null)
	    	{
	    		RepeatMode repeat = getRepeatMode();
	    		int resourceID = R.id.repeat_mode_off;
	    		
	    		switch (repeat)
	    		{
	    		case OFF:
	    			resourceID = R.id.repeat_mode_off;
	    			break;
				case ONE_TRACK:
		    		resourceID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
		    		resourceID = R.id.repeat_mode_all;
					break;
				default:
			    	resourceID = R.id.repeat_mode_off;
					break;
	    		}
	    		
	    		MenuItem checkItem = repeatSubmenu.findItem(resourceID);
	    		
	    		if (checkItem != null)
	    		{
	    			checkItem.setChecked(true);
	    		}
	    	}
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called when the user returns to the activity after previously navigating away
	 * from it. Notifies the lifecycle tracker if the playlist is expandable.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
		}
	}
	
	/**
	 * Restores state information, called only if this Activity is being reinitialized
	 * after having been shutdown in onSaveInstanceState(Bundle).
	 * 
	 * @param savedInstanceState	A Bundle containing the previous instance's state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// The list state is only stored here. onResume applies it, after any adapter set during
		// onCreate.
		listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}
	
	/**
	 * Called after onRestoreInstanceState. Restores the saved state of the list.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleTracker.onResume(this);
	}
	
	/**
	 * Performs regular Activity action. Sets a flag that this instance of the
	 * Activity is being retained across a configuration change.
	 * 
	 * @return The Object retained across configuration changes.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the state of the Activity so it can be recreated if necessary. Information
	 * saved here is in addition to the information that is saved in onPause.
	 * 
	 * @param outState		The Bundle in which state information is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Also kept in the field, where onResume would apply it if the activity resumes without
		// being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, listState);
		
		if (trackInfoItem != null)
		{
			// This key is written only while a fetch is pending. On restore, its presence alone
			// marks track info as being restored.
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				// The scroll position is saved only while the dialog is showing. On restore a
				// missing key reads as 0.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(SHOW_PROGRESS_INDICATOR, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}
	
	/**
	 * Called when the Activity becomes visible to the user.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding prevents a second bindService while an earlier bind has not connected
		// yet.
		if (!serviceConnected && !serviceBinding)
		{
			serviceBinding = true;
			
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start registers it exactly once.
		if (audioServiceReceiver == null)
		{
			// Create a receiver for handling broadcast intents from the audio service
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63657$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			// Create a receiver for handling broadcast intents from the SetRingtoneService
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63657$SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null)
        {
        	// Create a receiver for handling broadcast intents from PlaylistManager
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63657$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
        }
        
        // Runs after the receivers are registered, so the first update and the broadcasts that
        // follow both reach the UI.
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
	}
	
	/**
	 * Performs regular Activity duties plus saving the playlist, cancelling the playlist
	 * load task and unbinding from the service and receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Expandable playlists are saved on stop unless the manager is already saving one.
		if (playlistExpandable && !Audio63657_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// Unbinding happens once a bind was requested or a connection was made. Both flags are
		// reset so the next onStart binds again.
		if (serviceConnected || serviceBinding)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
        if (playlistManagerReceiver != null)
        {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
		
        // The cached views are cleared so they are looked up again after a restart. The spinner is
        // removed because the menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}
	
	/**
	 * Indicates that the user has taken an explicit action leaving the current application.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		
	}

	// Static members that this screen's service connections and progress updater call.

	static boolean isLoggingEnabled()
	{
		return false;
	}

	static boolean isAutoResumeEnabled()
	{
		return false;
	}

	static void setCurrentTimeText(Audio63657 activity, CharSequence time)
	{
		activity.setCurrentTime(time.toString());
	}
}
