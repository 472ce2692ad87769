/*
 * Drives a playlist screen: a track list, a now-playing bar with play, pause, previous, next, seek
 * bar, times and shuffle and repeat indicators, a per-track context menu and an options menu.
 * Playback runs in AudioService, which the activity binds in onStart and commands through
 * startService intents. The service's broadcasts come back through receivers registered beside the
 * binding, and these call the package-private helpers here. The playlist is either built from
 * resource arrays in onCreate or, when expandable, loaded and expanded by
 * Audio63624_PlaylistManager, whose broadcasts install it through updateListAdapter and
 * syncServicePlaylist. Shuffle and repeat modes live in a shared preferences file and are
 * re-applied whenever a playlist arrives.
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

public class Audio63624
	extends SherlockListActivity
	implements View.OnClickListener
{
	private static boolean sFirstLaunch = true;

	/**
	 * The screen's fixed flag, read by its service connections.
	 */
	static boolean isFirstLaunch()
	{
		return sFirstLaunch;
	}
	
	/**
	 * -1 means not yet resolved. onCreate fills it from ActionBarHelper only in that case, and it
	 * feeds action bar styling and the fallback share title.
	 */
	int themeId = -1;
	
	private PlayerType streamType = PlayerType.STREAM;
	
	// The playlist shown in this list.
	Playlist playlist;
	
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it only while the
	 * dialog is showing, and onCreate restores it with 0 as the default.
	 */
	int trackInfoScrollY;

	/**
	 * Fields of the track info dialog. onPrepareDialog shows each non-empty one with its heading
	 * and divider, and all of them survive recreation under the TRACK_INFO_* keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched: set before DIALOG_GETTING_TRACK_INFO is shown, read by
	 * onPrepareDialog and saved under GETTING_TRACK_INFO. A restored non-null value sets
	 * startedTrackInfoTask in onCreate, which keeps the playlist load's max age at 0.
	 */
	AudioItem pendingInfoItem;
	
	private ImageView backgroundView;
	
	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog and
	 * onSaveInstanceState. It stays null until that dialog has been created.
	 */
	private View trackInfoView;
	
	// Makes the current time blink while playback is paused.
	ProgressTicker2 ticker = new ProgressTicker2(new BlinkRunnable5(this));
	
	// The latest status message.
	String statusText;
	
	// The "Now Playing" seek bar.
	SeekBar seekBar;
	
	/**
	 * Looked up lazily by setCurrentTime; stopBlinking does nothing while this is still null.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set to null by playTrack and onStop. While it is null, updateSeekBar re-applies the
	 * service's now-playing text and setTrackTitle looks the view up again.
	 */
	private TextView titleView;
	
	/**
	 * updatePlayPauseButtons shows one of these two and hides the other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Whether the resource arrays describe an expandable playlist. It decides saving in onStop and
	 * the LifecycleTracker.onRestart call, and it survives recreation.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * refreshItem is null until onCreateOptionsMenu finds it, and refreshPending records a
	 * progress request made before then.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	
	/**
	 * One toast is reused, so each new message replaces the text shown instead of stacking toasts.
	 */
	private Toast toast = null;
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	// Audio cache and playback services.
	AudioService audioService;
	/**
	 * Bound cache service. When it is null, download and delete requests fall back to intents for
	 * AudioCacheService.
	 */
	AudioCacheService cacheService;
	
	/**
	 * bindRequested marks a bindService call so onStart and playTrack do not bind twice. onStop
	 * unbinds when either flag is set and clears both.
	 */
	boolean serviceBound = false;
	boolean bindRequested = false;
	
	private boolean retainingConfig;
	
	/**
	 * Given to bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection2(this);
	
	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
	/**
	 * Receivers are created and registered in onStart, then unregistered and nulled in onStop, so
	 * each is registered at most once per start.
	 */
	private Audio63624$AudioServiceReceiver audioServiceReceiver;
	private Audio63624$SetRingtoneReceiver ringtoneReceiver;
	private Audio63624$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * initialLoad is true only after a fresh creation. updateListAdapter consumes it once both the
	 * playlist and the service are available.
	 */
	boolean blinkHidden;
	boolean initialLoad;

	// Track info.
	boolean showingTrackInfo;
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	// Dialog ids.
	private static final int PRINT_EULA_ID = 0;
	/**
	 * Dialog ids for showDialog. Preparing DIALOG_GETTING_TRACK_INFO is what starts the info
	 * fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Context menu groups.
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Menu group ids. The item id carries the list position, and the group picks the action in
	 * onContextItemSelected. onCreateContextMenu adds items only from the track info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_PRESENT = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_SAVE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_PRESENT = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOADED_FILE = 19;
	
	// Task retrieving track metadata/info.
	TrackInfoTask infoTask;
	
	/**
	 * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	
	/**
	 * Keys in this activity's own preferences (getPreferences). These are separate from the shared
	 * "com.dorvitor.english.AudioActivity" file that holds the shuffle and repeat modes.
	 */
	private static final String LIST_INDEX = "listIndex";
	/**
	 * LIST_INDEX and LIST_TOP hold the first visible row and its pixel top. savePosition writes
	 * them and updateListAdapter reads them.
	 */
	private static final String LIST_TOP = "listTop";

	/**
	 * Added to list positions to get playlist indexes and subtracted for the reverse; with 0, rows
	 * and tracks match one to one.
	 */
	private int listOffset;

	/**
	 * Each flag gates both adding the menu item and acting on it, so a disabled action does
	 * nothing even if its group id arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Posts the track info error runnables so they run after onPrepareDialog returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded at creation; it stays -1 until onCreate reads it.
	 */
	private int rotation = -1;
	
	boolean audioCacheServiceBound = false;
	
	// Periodically updates the seek bar.
	Runnable progressUpdater = new ProgressUpdateRunnable3(this);
	
	private void setTotalTime(String time)
	{
		// Looks the view up once and skips silently when the layout has none; setCurrentTime works
		// the same way.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	final void setTrackTitle(String text)
	{
		// statusText is updated even without a view, so saved state and the receivers' no_track
		// checks see the latest text.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	private String buildTitle(AudioItem audioItem)
	{
		// Builds the shared "listening to" text for an item. It uses the title with an optional
		// parenthesised album, artist and year list, or the URI when there is no title.
		String text = "";
		String title;
		String album;
		String artist;
		String year;
		
		if (audioItem != null)
		{
			title = audioItem.getTitle();
			if (title == null || title.length() <= 0)
			{
				// Without a title the URI is used alone, with no parenthesised details and no
				// second copy of the URI. A null item leaves the text empty.
				title = audioItem.getUri();
				if (title != null && title.length() > 0)
				{
					text = audioItem.getUri();
				}
				else
				{
					text = "";
				}
			}
			else
			{
				album = audioItem.getAlbum();
				artist = audioItem.getArtist();
				year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Only the parts that are present are joined by ", ". Example: title T, no album,
				// artist A, year Y gives "T (A, Y)", and title T alone gives "T".
				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
	            }
				else
				{
					text = title;
				}
				
				// Append the item's URI when the item asks for it.
				if (audioItem.shouldShareUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.getUri();
				}
            }
		}
		
		// The result is always wrapped in the listening_to format, even when the text is empty.
		String listeningToText = getString(R.string.listening_to, text);
		
		return listeningToText;
	}
	
	private void setAsRingtone(int which, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// then a phone for the ringtone type. Each failure shows its own toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				boolean selectionIsValid = playlist.isValidIndex(which);
				AudioItem audioItem = null;
				if (selectionIsValid)
				{
					audioItem = playlist.getItem(which);
				}
				if (audioItem != null)
				{
					if (audioItem.getType().isLiveStream())
					{
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only TYPE_RINGTONE needs telephony; notification and alarm sounds go
						// ahead without it.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The work runs in SetRingtoneService, whose result actions are the
							// ones SetRingtoneReceiver listens for.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
            }
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
	}
	
	void updateListAdapter(ListView listView)
	{
		// Does nothing without a list view. The adapter is created once, and later calls hand it
		// the current playlist, which may be null.
		if (listView != null)
		{
			PlaylistAdapter defaultListAdapter = (PlaylistAdapter)getListAdapter();
			if (defaultListAdapter == null)
			{
				defaultListAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63624);
				setListAdapter(defaultListAdapter);
			}
			else if (defaultListAdapter != null)
			{
				defaultListAdapter.setPlaylist(playlist);
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				// Restores the saved scroll on every call, defaulting to row 0 at offset 0 when
				// nothing was saved.
				int listIndex = settings.getInt(LIST_INDEX, 0);
				int listTop = settings.getInt(LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Starts track 0 when the service asks to, or when it can start and holds a different
			// playlist. initialLoad stays set until both the playlist and the service exist, so a
			// later call can still do this.
			if (initialLoad && playlist != null && audioService != null)
			{
				// Example: after a fresh start, with an idle service holding another playlist,
				// track 0 starts. If the service already holds this playlist, nothing restarts.
				// initialLoad is cleared in both cases.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() && !samePlaylist)
				{
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}
	
	private void updateShuffleIndicator(PlayOrder playOrder)
	{
		// Any order other than SHUFFLE shows the off icon.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (playOrder)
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
	
	private void setShuffleMode(PlayOrder playOrder, String message)
	{
		if (playlist != null)
		{
			// Turning shuffle on reorders this list at once; turning it off only changes the order
			// setting.
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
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
			// The service's list gets the new order even when it is a different playlist from this
			// screen's.
			audioServicePlaylist.setPlayOrder(playOrder);
			
			// Reshuffle the service's playlist unless it already has this playlist's order.
			if (playOrder == PlayOrder.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
			{
				audioServicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(playOrder);

		// Persisted with commit, which writes synchronously, so getShuffleMode returns the new
		// mode immediately.
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		
        // Menu selections pass null, so only indicator taps show a toast.
        if (message != null && message.length() > 0)
        {
        	showToast(message);
        }
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		// OFF and any other unmatched mode show the off icon.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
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
	
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Updates the service, this playlist, the indicator and the REPEAT_MODE preference,
		// skipping any part that is missing. The preference alone decides what getRepeatMode
		// returns next.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
        {
        	showToast(message);
        }
	}
	
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing and while this screen's playlist is the
		// service's. Otherwise the play button shows, so playback of another playlist never shows
		// pause here.
		boolean showPause = playing && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	
	/** Plays the track at the specified index in the current ListView. */
	void playTrack(int position)
	{
		// Marks the track current, then asks the service to play it by index. The list adapter
		// must be set, because the item is read from it before the service check.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Clearing titleView makes the next updateSeekBar set the title from the service's
				// now-playing text.
				titleView = null;
				// When not yet bound, binding is requested and the seek bar waits; when bound, the
				// bar is refreshed now.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to its display name for toasts. Any other type throws
		// IllegalArgumentException, and the callers here pass only the three handled types.
		String ringtoneTypeName;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		// The tracker is told before the default back handling finishes the activity.
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		// Handle presses on the now playing bar buttons.
		if (v != null)
		{
			// Handles the now-playing bar buttons and the shuffle and repeat indicator boxes wired
			// in onCreate.
			int id = v.getId();
			// Play button.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this screen's playlist to the service first. This switches the
					// service to this list and plays its current index, or 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);
					
					audioService.refresh();
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					
					serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					
					startService(serviceIntent);
					
					Analytics.sendEvent("Audio", "Play", "Audio63624");
				}
			}
			// Pause button.
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			// Previous button.
			else if (id == R.id.prev)
			{
				// isPlayingPlaylist implies a non-null service. Otherwise only this list's current
				// index moves and the rows redraw; nothing starts playing.
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
			}
			// Next button.
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any order other than SEQUENTIAL counts as on, so the tap switches it to
				// SEQUENTIAL.
				PlayOrder playOrder = getShuffleMode();
				
				if (playOrder == PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	// Handle long press on list items.
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean shouldDefault = true;
		
		// The item id is the list position set by onCreateContextMenu; -1 skips straight to the
		// default handling.
		int which = item.getItemId();
		if (which != -1)
		{
			// Example: list row 2 with listOffset 0 acts on playlist index 2.
			which += listOffset;
			
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled)
					{
						setAsRingtone(which, RingtoneManager.TYPE_ALARM);
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(which);
						if (audioItem != null)
						{
							audioItem.getType().isLiveStream();
							// Stored before showDialog, since preparing that dialog reads it to
							// start the fetch.
							pendingInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(which);
							if (audioItem != null)
							{
								String text = buildTitle(audioItem);
								
								String listeningToText;
								// An empty title falls back to the action bar title in the
								// listening_to format.
								if (text.length() == 0)
								{
									listeningToText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								}
								else
								{
									listeningToText = text;
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_PLAY_PRESENT:
					// Play and play-next both start the chosen track now and count a play event.
					playTrack(which);
					Analytics.sendEvent("Audio", "Play", "Audio63624");
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_PLAY_NEXT:
					playTrack(which);
					Analytics.sendEvent("Audio", "Play", "Audio63624");
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Pause and stop apply only when the pressed row is the current track of
						// the playlist the service holds.
						boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlayingPlaylist && playlist.isCurrentIndex(which))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlayingPlaylist && playlist.isCurrentIndex(which))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_RESET:
					if (audioService != null && playlist != null)
					{
						boolean contentsChanged = false;
						boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Example: on the playing track, playback seeks to 0 and the cached
						// position is cleared. On any other track only the cached position is
						// cleared, and only with a bound cache service.
						if (isPlayingPlaylist && playlist.isCurrentIndex(which))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setPosition(playlist.getItemUri(which), 0);
							}
							
							contentsChanged = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(playlist.getItemUri(which), 0);
							contentsChanged = true;
						}
						
						// Rows redraw only when something was reset.
						if (contentsChanged)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_PRESENT:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(which);
						// Non-cacheable items and live streams are ignored. Without a bound cache
						// service, the download is requested by intent with AUTOPLAY true.
						if (audioItem != null && audioItem.isCacheable())
						{
							if (!audioItem.getType().isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.getUri(), false, true);
								}
								else
								{
									Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
									startService(intent);
								}
								Analytics.sendEvent("Audio", "Play", "Audio63624");
							}
						}
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_SAVE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(which);
						// Same as the case above but with AUTOPLAY false and no analytics event.
						if (audioItem != null && audioItem.isCacheable())
						{
							if (!audioItem.getType().isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.getUri(), false, false);
								}
								else
								{
									Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(which);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					shouldDefault = false;
					break;
				case CONTEXT_MENU_GROUP_DELETE_DOWNLOADED_FILE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(which);
						if (audioItem != null)
						{
							// Deletion uses the bound service when there is one, and otherwise a
							// DELETE intent for AudioCacheService.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					shouldDefault = false;
					break;
			}
		}
		
		// Unknown groups and id -1 go to the default handler. True is returned when either side
		// handled the item.
		if (shouldDefault)
		{
			shouldDefault = !super.onContextItemSelected(item);
		}
		
	    return !shouldDefault;
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		// Builds the screen, wires the controls and restores saved state. It then either builds
		// the playlist from resources or asks the playlist manager for it.
		super.onCreate(icicle);
		
		setContentView(R.layout.audio_list);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
        	// The controls come from a ViewStub inflated at creation, and the lookups by id below
        	// depend on that inflation coming first.
        	viewStub.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated controls keep the ids from their own layout, which
        	// the lookups below depend on.
        	viewStub.setInflatedId(View.NO_ID);
	        View v = viewStub.inflate();
	        // When inflation gives no view the stub is hidden; otherwise the track title colour is
	        // set.
	        if (v == null)
	        {
	        	viewStub.setVisibility(View.GONE);
	        }
	        else
	        {
	        	TextView trackTitleView = (TextView)v.findViewById(R.id.track_title);
	        	if (trackTitleView != null)
	        	{
	        		try
	        		{
	        			// A parse failure keeps the layout's text colour.
	        			trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
	        		}
	        		catch (IllegalArgumentException e)
	        		{
	        			// do nothing
	        		}
	        	}
	        }
        }

		if (playButton == null)
		{
			// Each control is optional: missing views are skipped, and all clicks go to onClick.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);
		
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// Home-as-up follows homeAsUpHelper for the "button_grid" key, and the bar takes the
			// resolved theme.
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundView = (ImageView)findViewById(R.id.background_image);
		if (backgroundView != null)
		{
			BackgroundImageLoader.load(backgroundView, getResources(), R.drawable.audio63624_background_image);
		}
		
		boolean startedTrackInfoTask = false;
		if (icicle != null)
		{
			// Restores track info, status text and the refresh flags. A restored pending info item
			// marks a fetch as already started.
			showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
			pendingInfoItem = (AudioItem)icicle.getParcelable(GETTING_TRACK_INFO);
			if (pendingInfoItem != null)
			{
				startedTrackInfoTask = true;
			}
			trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			statusText = icicle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start may auto-play track 0 in updateListAdapter.
		initialLoad = icicle == null;
		
		// If the playlist manager is not already busy, load or build the playlist.
		if (!Audio63624_PlaylistManager.isLoading(this))
		{
			// Re-evaluated on every creation in this branch, overriding the restored value.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63624_track_types, R.array.Audio63624_track_files);
			
			// If expandable, load (and check if expansion needed).
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// The manager gets a 24-hour max age (86400000 ms) normally, and 0 while track
				// info is showing or being fetched.
				long maxAgeMilliseconds = 0;
				if (!showingTrackInfo && !startedTrackInfoTask)
				{
					maxAgeMilliseconds = 86400000;
				}
				
				// No playlist is set here; it is installed when the playlist manager receiver gets
				// a loaded or expanded playlist.
				Intent intent = new Intent("com.dorvitor.english.Audio63624.PlaylistManager.action.LOAD", null, this, Audio63624_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63624_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
				startService(intent);
			}
			else
			{
				// A fixed playlist is built synchronously with the stored shuffle and repeat modes
				// and shown at once.
				playlist = new PlaylistBuilder(this)
					.setId("Audio63624/playlist_470565_492409_63624")
					.setTracks(this, R.array.Audio63624_track_files, R.array.Audio63624_track_titles, R.array.Audio63624_track_descriptions, R.array.Audio63624_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				
				updateListAdapter(listView);
			}
		}
		// The playlist manager is already busy with the playlist.  On first use, get the
		// playlist attributes; show the refresh progress while it is expanding.  The
		// receiver handling the playlist manager's broadcasts does the rest.
		else
		{
			if (icicle == null)
			{
				// On a fresh start while the manager is busy, the flags come from the resources; a
				// recreated activity keeps its restored ones.
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio63624_track_types, R.array.Audio63624_track_files);
				playlistExpandable = needRefreshAction;
			}
			
			if (Audio63624_PlaylistManager.isExpanding(this))
			{
				// The progress is only remembered if the menu does not exist yet.
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();
		
		EulaChecker.showEulaIfNeeded(this);
		
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}
	}
	
	// Handle long press on list items.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// menuInfo is cast without a check, so this expects the list view registered in onCreate.
		int which = info.position + listOffset;
		if (playlist != null)
		{
			boolean selectionIsValid = playlist.isValidIndex(which);
			if (selectionIsValid)
			{
				AudioItem audioItem = playlist.getItem(which);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.getTitle());
					// The item id stores the list position, not the playlist index;
					// onContextItemSelected adds listOffset back.
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, info.position, android.view.Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// Ringtone needs both its flag and a phone; the other items need only their flag.
				if (ringtoneEnabled && hasPhoneService())
				{
					menu.add(CONTEXT_MENU_GROUP_RINGTONE, info.position, android.view.Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, info.position, android.view.Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, info.position, android.view.Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, android.view.Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case PRINT_EULA_ID:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView for onPrepareDialog to fill and for saving the scroll
				// offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new PlaybackDialogClickListenerV2(this))
				.setOnCancelListener(new PlaybackDismissListenerV2(this))
				.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate progress shown while the fetch started in onPrepareDialog runs;
				// cancelling goes to PlaybackCancelListenerV2.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new PlaybackCancelListenerV2(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/*
	 * Create the menu from XML: 
	 *   res/menu/audio_list_options_menu.xml and adds the refresh
	 *   button to the action bar, if appropriate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater supportMenuInflater = getSupportMenuInflater();
		supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			// Get the share item and set the share intent.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (actionProvider != null)
				{
					actionProvider.setShareHistoryFileName("share_history.xml");
					
					// The provider's share intent is built once here, from what is playing at menu
					// creation.
					Intent shareIntent = createShareIntent();
					actionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(supportMenuInflater, menu);
		
		// Decide whether or not to include the refresh item in the action bar.
		if (needRefreshAction)
		{
			// refreshItem is kept so showRefreshProgress and hideRefreshProgress can swap its
			// action view.
			refreshItem = menu.findItem(R.id.refresh);
			
			// Show the progress that was requested before the menu existed.
			if (refreshPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the blink ticker, cancels any running info fetch and drops the service and
		// background image references.
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		ticker.stop();
		
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		
		audioService = null;
		
		if (backgroundView != null)
		{
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int listIndex, long id)
	{
		// Rows map to playlist indexes through listOffset, and a negative result plays nothing.
		int playlistIndex = listIndex + listOffset;
		if (playlistIndex >= 0)
		{
			playTrack(playlistIndex);
			Analytics.sendEvent("Audio", "Play", "Audio63624");
		}
		super.onListItemClick(list, view, listIndex, id);
	}

		
	/** Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
			case R.id.refresh:
				// Saving the scroll first lets updateListAdapter restore it once the expanded
				// playlist arrives.
				savePosition();
				expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63624");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				result = true;
				break;
			case R.id.share:
				// Builds a fresh intent from what is playing now, unlike the provider intent set
				// at menu creation.
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				result = true;
				break;
			// The shuffle items leave result false, so they also go on to
			// ActionBarHelper.handleMenuItem and possibly super.
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a playlist; without one the item is left to
				// the default handling.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService audioServiceTemp = audioService;
					// Scrolls to the current track only when the service holds this playlist and
					// an index is set; otherwise a toast says there is none.
					if (audioServiceTemp != null && playlist.isSamePlaylist(audioServiceTemp.getPlaylist())
							&& playlist.getCurrentIndex() != -1)
					{
						// Subtracting listOffset turns the playlist index back into a list row.
						getListView().setSelection(playlist.getCurrentIndex() - listOffset);
						result = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		
		if (!result)
		{
			if (!ActionBarHelper.handleMenuItem(this, item))
			{
				result = super.onOptionsItemSelected(item);
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		
		super.onPause();
		
		// Saves the scroll position plus the playlist's player state and current track each time
		// the screen pauses.
		savePosition();
		
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Fills the dialog from the trackInfo* fields only while showingTrackInfo is set.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							// A missing title shows track_has_no_title. The other fields hide
							// their heading, line and text when they are empty.
							if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
							{
								titleText.setText(getString(R.string.track_has_no_title));
							}
							else
							{
								titleText.setText(trackInfoTitle);
							}
						}
                        
						View textView = trackInfoView.findViewById(R.id.artist_heading);
						View viewSeparator = trackInfoView.findViewById(R.id.artist_line);
						TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (textView != null)
							{
								textView.setVisibility(View.VISIBLE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.VISIBLE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setText(trackInfoArtist);
								trackInfoTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.GONE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setVisibility(View.GONE);
							}
						}
						
						textView = trackInfoView.findViewById(R.id.album_heading);
						viewSeparator = trackInfoView.findViewById(R.id.album_line);
						trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (textView != null)
							{
								textView.setVisibility(View.VISIBLE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.VISIBLE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setText(trackInfoAlbum);
								trackInfoTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.GONE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setVisibility(View.GONE);
							}
						}
						
						textView = trackInfoView.findViewById(R.id.year_heading);
						viewSeparator = trackInfoView.findViewById(R.id.year_line);
						trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (textView != null)
							{
								textView.setVisibility(View.VISIBLE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.VISIBLE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setText(trackInfoYear);
								trackInfoTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.GONE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setVisibility(View.GONE);
							}
						}
						
						textView = trackInfoView.findViewById(R.id.shoutcast_heading);
						viewSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
						trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (textView != null)
							{
								textView.setVisibility(View.VISIBLE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.VISIBLE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setText(trackInfoShoutcast);
								trackInfoTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.GONE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setVisibility(View.GONE);
							}
						}
						
						textView = trackInfoView.findViewById(R.id.description_heading);
						viewSeparator = trackInfoView.findViewById(R.id.description_line);
						trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (textView != null)
							{
								textView.setVisibility(View.VISIBLE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.VISIBLE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setText(trackInfoDescription);
								trackInfoTextView.setVisibility(View.VISIBLE);
								ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll position is restored after this
									// preparation returns.
									scrollView.post(new ScrollToPositionRunnableV2(this, scrollView));
								}
							}
						}
						else
						{
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
							if (viewSeparator != null)
							{
								viewSeparator.setVisibility(View.GONE);
							}
							if (trackInfoTextView != null)
							{
								trackInfoTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Each time the dialog is prepared, a fetch for pendingInfoItem starts and is kept
				// in infoTask so onDestroy can cancel it.
				AudioItem audioItem = pendingInfoItem;
				if (audioItem != null)
				{
					// Live streams are queried remotely by URL. Other items read local metadata,
					// either from the asset descriptor or from the URI used as a file path.
					if (audioItem.getType().isLiveStream())
					{
						pendingInfoItem = audioItem;
						StreamInfoListener listener = new StreamInfoListener(this, audioItem);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						String streamUrl = audioItem.getUri();
						task.execute(streamUrl);
					}
					else
					{
						pendingInfoItem = audioItem;
						TrackInfoMetadataListenerV2 listener = new TrackInfoMetadataListenerV2(this, audioItem);
						if (audioItem.isAsset())
						{
							MetadataRetrieverTask task = new MetadataRetrieverTask(listener);
							infoTask = task;
							try
							{
								String filename = audioItem.getUri();
								// Assets live under the playlist folder when one is set; e.g.
								// folder f and URI a.mp3 open f/a.mp3.
								String directory = (playlist != null) ? playlist.getFolder() : null;
								if (directory != null && !"".equals(directory))
								{
									filename = directory + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(afd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// an error runnable is posted instead.
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null)
								{
									handler.post(new TrackInfoErrorRunnableV2(this, audioItem));
								}
							}
						}
						else
						{
							MetadataLoadTask task = new MetadataLoadTask(listener);
							infoTask = task;
							String filePath = audioItem.getUri();
							task.execute(filePath);
						}
					}
				}
				else
				{
					// With no pending item, an error runnable is posted and the error is counted
					// in analytics.
					if (handler != null)
					{
						handler.post(new UnableTrackInfoRunnableV2(this));
					}
					Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			case PRINT_EULA_ID:
				DialogFactory.prepare(dialog);
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored modes before the menu shows. Non-SEQUENTIAL
		// orders check the on entry, and unmatched repeat modes check the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				PlayOrder playOrder = getShuffleMode();
				int itemId;
				if (playOrder == PlayOrder.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItemChild = shuffleSubmenu.findItem(itemId);
				if (shuffleItemChild != null)
				{
					shuffleItemChild.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItemChild = repeatSubmenu.findItem(itemId);
				if (repeatItemChild != null)
				{
					repeatItemChild.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// The lifecycle tracker hears of restarts only for expandable playlists.
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume applies it to the list view.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			// Cleared so later resumes do not reapply an old state.
			listState = null;
		}
		
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The list state is written to the bundle and also kept in listState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is captured only while the dialog shows; otherwise none is saved and
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save scrollY of the track info scrollview.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// These flags let onCreate restore the refresh item and its pending progress after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		// The player type is re-read from preferences on each start.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// Binds with the START action unless a bind is already in place or pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Bound with BIND_AUTO_CREATE, so binding alone brings the service up. The PLAYER_TYPE
			// extra is 0 here and in the play button.
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Registers the three receivers. onStop unregisters them, so broadcasts reach this screen
		// only between onStart and onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63624$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63624$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63624$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Update the seek bar and play/pause buttons.
		updateSeekBar();
		
		Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// If the playlist can be expanded or re-loaded and if it is not being saved, start
		// the playlist manager to save the playlist to a file.
		if (playlistExpandable && !Audio63624_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbinds when bound or when a bind was requested, then clears both flags so onStart binds
		// again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Dropping these forces fresh lookups, and updateSeekBar then re-applies the title from
		// the service.
		titleView = null;
		seekBar = null;

		// Also clears refreshPending, so a stale progress request is not replayed by the next menu.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	final RepeatMode getRepeatMode()
	{
		// Reads REPEAT_MODE from the shared file, with OFF when it is absent; valueOf throws for
		// an unknown stored name. The playlist, service and OFF fallbacks are reached only when no
		// preferences object is returned.
		RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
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
	
	final PlayOrder getShuffleMode()
	{
		// Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
		PlayOrder playOrder = null;
		
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			String playOrderName = settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playOrder = PlayOrder.valueOf(playOrderName);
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
	
	private void savePosition()
	{
		ListView listView = getListView();
		// Example: with row 7 first visible and scrolled 40 px under the top, this stores
		// listIndex 7 and listTop -40, which setSelectionFromTop restores.
		int listIndex = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX, listIndex);
				editor.putInt(LIST_TOP, listTop);
				if (playlist != null)
				{
					// The player state and current track go to the same preferences file as the
					// scroll.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	final boolean isPlayingPlaylist()
	{
		// False without a bound service or a playlist. The comparison uses isSamePlaylist rather
		// than reference equality.
		boolean result = false;
		
		if (audioService != null)
		{
			if (playlist != null)
			{
				result = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return result;
	}
	
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager the device is treated as having phone service; otherwise any
		// phone type but NONE counts.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private Intent createShareIntent()
	{
		// Prefers the prepared service's now-playing text, skipping the no_track text and adding
		// the item's URI when the item asks for it. Otherwise it uses the list's current track
		// through buildTitle, and last of all the action bar title.
		String listeningToText = "";
		// A prepared service is used even when it plays another playlist.
		if (audioService != null && audioService.isPrepared())
		{
			String audioTitle = audioService.getNowPlayingText();
			if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
			{
				listeningToText = getString(R.string.listening_to, audioTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri())
			{
				if (listeningToText.length() > 0)
				{
					listeningToText += " ";
				}
				listeningToText += audioItem.getUri();
			}
		}
		else if (playlist != null)
		{
			int trackIndex = playlist.getCurrentIndex();
			if (trackIndex != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				listeningToText = buildTitle(audioItem);
			}
		}
		if (listeningToText.length() == 0)
		{
			listeningToText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
		
		return shareIntent;
	}
	
	private void showRefreshProgress()
	{
		// With the menu item present, the spinner replaces its action view at once; otherwise the
		// request waits in refreshPending.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// Progress requested before the menu exists is remembered in refreshPending and shown
			// by onCreateOptionsMenu.
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	
	final void hideRefreshProgress()
	{
		// Also clears a pending request made before the menu existed.
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}
	
	final void updateSeekBar()
	{
		// Looked up again on every call, since onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				boolean isMediaPlayable = audioService.isPrepared();
				if (isMediaPlayable)
				{
					// The bar's max is the service's duration, so progress values from
					// POSITION_CHANGED must use the same units.
					int seekMax = audioService.getDuration();
					seekBar.setMax(seekMax);
	
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekPosition = audioService.getPosition();
					// A position or duration of -1 shows 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						String timeText = TimeFormatter.format(seekPosition);
						setCurrentTime(timeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						String timeText = TimeFormatter.format(duration);
						setTotalTime(timeText);
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// While playing, progressUpdater is posted to run 1 s later.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new seek listener is set on every call.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListenerV2(this));

				// Reached only with a bound service that holds this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With another playlist or no service, the bar is disabled and its values are left
				// as they are.
				seekBar.setEnabled(false);
			}
		}
	}
	
	PlaylistLoader expandTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private SyncPlaybackStateTask loadTask;
	
	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	final void expandPlaylist()
	{
		// Starts an expansion. The manager's current playlist is replaced by a new one holding
		// only this playlist's id, load mode, modes and owner, and the EXPAND intent carries the
		// track resource arrays and the file to save to. The refresh spinner runs until the
		// playlist manager receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.dorvitor.english.Audio63624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63624_PlaylistManager.class);
		Playlist currentPlaylist = new PlaylistBuilder(this)
			.setId("Audio63624/playlist_470565_492409_63624")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (currentPlaylist != null)
		{
			Audio63624_PlaylistManager.setCurrentPlaylist(currentPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63624_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63624_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63624_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63624_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63624_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			// If no playlist could be built, the current one is redisplayed after a toast.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	final void savePlaylist()
	{
		/*
		 * Save the playlist to a file.
		 */
		Intent intent = new Intent("com.dorvitor.english.Audio63624.PlaylistManager.action.SAVE", null, this, Audio63624_PlaylistManager.class);
		// The intent carries only the file name; the playlist itself is handed to the manager
		// through setCurrentPlaylist before the service starts.
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63624_playlist.json");
		Audio63624_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/** Returns whether a cached copy of the given file exists. */
	boolean isCachedFileAvailable(String uri)
	{
		// True only with a bound cache service, a non-empty URI and an existing file at the
		// service's path for that URI.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	/** Hands a (re)loaded playlist to the audio service, keeping the current track when possible. */
	void syncServicePlaylist(Playlist playlistToPlay)
	{
		// A service holding another playlist is left alone. For a different instance of the same
		// playlist, the playing track carries over. The service's index is used if it points at
		// the playing item in the new list; otherwise that item is looked up in the new list,
		// first as an item and then by URI.
		if (audioService != null && playlistToPlay != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				// When the service already holds this very instance, index matching is skipped and
				// only the player state is copied.
				if (audioServicePlaylist != playlistToPlay)
				{
					// Only a reload of the playlist being played keeps the service's track.
					if (!audioServicePlaylist.isSamePlaylist(playlistToPlay))
					{
						return;
					}
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// Example: the service's index is 3, but item 3 in the new list is a different
					// item. The service's item is then looked up, found at 5, and 5 becomes
					// current.
					if (!playlistToPlay.isValidIndex(trackIndex) || !AudioItem.isSame(playlistToPlay.getItem(trackIndex), audioService.getCurrentItem()))
					{
						// Try to find the index of the current track in the reloaded playlist.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = playlistToPlay.indexOf(audioItem);
							if (trackIndex == -1)
							{
								trackIndex = playlistToPlay.indexOfUri(audioItem.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// When no match is found, the new list keeps its own current index.
					if (playlistToPlay.isValidIndex(trackIndex))
					{
						playlistToPlay.setCurrentIndex(trackIndex);
					}
				}
				playlistToPlay.setPlayerState(audioService.getState());
			}
			// Also covers a service with no playlist yet, which simply receives this one.
			audioService.setPlaylist(playlistToPlay);
			audioService.refresh();
		}
	}
	
	void stopBlinking()
	{
		// Forces the time visible after stopping the ticker, whatever state the blink left it in.
		// It does nothing until currentTimeView has been looked up.
		if (ticker != null && currentTimeView != null)
		{
			ticker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void resetProgress()
	{
		// Zeroes the bar and shows 0:00, looking the bar up again if onStop dropped it.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	void startBlinking()
	{
		// Started by the Paused state and after a load into a paused service; stopped by every
		// other handled state.
		if (ticker != null)
		{
			ticker.start();
		}
	}
	
	void updateIndicators()
	{
		// Shows the stored modes, not the playlist's own, since the preferences win in both
		// getters.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
}
