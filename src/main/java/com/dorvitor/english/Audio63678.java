/*
 * Plays one fixed playlist in a list screen whose controls drive AudioService, partly through the
 * bound connection and partly through started-service intents. onCreate either builds the playlist
 * at once from resource arrays or asks Audio63678_PlaylistManager to load it. The manager answers
 * with broadcasts, and PlaylistManagerReceiver turns them into the activity's playlist, hands it
 * to the service through syncServicePlaylist and shows it through updateList. onStart binds the
 * service and registers three receivers, and onStop unbinds, unregisters them and saves an
 * expandable playlist. AudioServiceReceiver keeps the seek bar, times, title and play/pause
 * buttons in step with player state. Track info is fetched in the background behind dialog 3 and
 * shown in dialog 2, and its fields survive recreation through the saved bundle.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

/**
 * List screen for one fixed playlist, with transport controls bound to AudioService. The playlist
 * comes either straight from resource arrays or, when the arrays contain stream tracks, from
 * Audio63678_PlaylistManager through broadcasts. Shuffle and repeat modes live in the shared
 * "com.dorvitor.english.AudioActivity" preferences. The list scroll position lives in this activity's
 * own preferences.
 */
@SuppressWarnings("deprecation")
public class Audio63678 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of the activity; onCreate asks it whether
	 * the action bar home button should act as up, keyed by "button_grid".
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * a second registration from happening when the activity is started again without being
	 * stopped.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled with interruption and dropped in onStop, so no refresh outlives the visible
	 * activity.
	 */
	CacheRefreshTask15 cacheRefreshTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
	 * also reads its scroll view to keep the description scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The scroll offset and the text fields below describe the track info dialog.
	 * onSaveInstanceState writes them to the bundle and onCreate reads them back, so the dialog
	 * can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), saved under
	 * "GettingTrackInfo", and when found again on restore it makes onCreate ask the manager for a
	 * load with maximum age 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info loader, kept so onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * True when the resource arrays need the playlist manager. It decides whether onStop saves the
	 * playlist and whether onRestart notifies LifecycleTracker, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create with no saved state; updateList clears it the first time it can
	 * check for autoplay.
	 */
	boolean initialLoad;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List view scroll state read in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Refresh action item, known only once the options menu exists; null while the menu lacks the
	 * refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner is wanted but could not be shown yet because the menu item
	 * did not exist; onCreateOptionsMenu shows it then, and it is kept across recreation.
	 */
	private boolean refreshing;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether dialog 2 is showing track info; restored in onCreate and used by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to list row positions to get playlist indexes, and subtracted when a playlist index is
	 * turned back into a row.
	 */
	int listOffset;
	/**
	 * The playlist shown in the list; the playlist manager broadcasts replace it with the
	 * manager's current playlist.
	 */
	Playlist playlist;
	PlaylistLoader pendingPlaylistRequest;
	/**
	 * Found lazily by id and nulled in onStop, so it is looked up again after the activity
	 * restarts.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Nulling this makes the next updateSeekBar reload the title from the service, which playTrack
	 * uses to force a fresh title.
	 */
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle; saved in the bundle and shown again by onCreate.
	 */
	String statusText;
	/**
	 * Bound player service, null until the connection delivers it and cleared in onDestroy;
	 * callers check it before use.
	 */
	AudioService playerService;
	private AudioServiceReceiver serviceReceiver;
	boolean cacheServiceBound;
	/**
	 * Theme tab index, -1 until onCreate reads it from ActionBarHelper; used for titles and action
	 * bar styling.
	 */
	int selectedIndex = -1;
	/**
	 * Bound cache service; when it is null the context menu actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a quick run of mode changes replaces the message instead of queuing
	 * several.
	 */
	private Toast toast = null;
	/**
	 * serviceBound and bindRequested together stop a second bindService call while a bind is
	 * pending; onStop unbinds when either is set.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries and their handlers; with the defaults here
	 * only sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	boolean blinkHidden = false;
	/**
	 * Used to post error runnables from onPrepareDialog, so they run after dialog preparation has
	 * returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate, -1 until then.
	 */
	private int screenRotation = -1;
	
	/**
	 * Passed to bindService in onStart and playTrack and released in onStop.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection9(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection36(this);

	/**
	 * Started by startTimeBlink and stopped by stopTimeBlink and onDestroy.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkIndicatorTask6(this));

	/**
	 * Posted with a 1000 ms delay by updateSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater12(this);

	/**
	 * Builds share text as "title (artist, album, year)", leaving out empty parts and the
	 * parentheses when all three are empty. Example: title "T", artist "A", no album, year "Y"
	 * gives "T (A, Y)". With no title the URI alone is used and the metadata is ignored.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if(audioItem != null)
		{
			String songTitle = audioItem.getTitle();
			if(songTitle != null && songTitle.length() > 0)
			{
				nowPlayingText = songTitle;
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				if(gotArtist || gotAlbum || gotYear)
				{
					// Only the first present field comes without a leading comma, so the parts are
					// joined by ", " whatever subset is present.
					nowPlayingText += " (";
					if(gotArtist)
					{
						nowPlayingText += artist;
						if(gotAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if(gotYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if(gotAlbum)
					{
						nowPlayingText += album;
						if(gotYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if(gotYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				// When the item asks for its URI to be shared, it follows the text after one
				// space.
				if(audioItem.shouldShareUri())
				{
					if(nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.getUri();
				}
			}
			else
			{
				String trackName = audioItem.getUri();
				if(trackName != null && trackName.length() > 0)
				{
					nowPlayingText = audioItem.getUri();
				}
			}
		}
		// The text, empty for a null item or one with neither title nor URI, is put into the
		// listening_to string resource.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist and a valid item,
	 * that the item is not a live stream, and that a ringtone request has telephony; the first
	 * failing check shows its own toast. When all pass, SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if(item != null)
				{
					if(item.getType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();						
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist on later ones, keeping the
	 * same adapter object. The scroll position saved by savePlaybackPosition is then restored,
	 * defaulting to row 0 at offset 0.
	 */
	void updateList(ListView lv)
	{
		if(lv != null)
		{
			if(getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63678));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// Index is the first visible row and top its pixel offset, so a row that was
				// partly scrolled off comes back in the same place.
				getListView().setSelectionFromTop(index, top);
			}
			// Autoplay happens only when the service is already bound. It starts track 0 when the
			// service is idle on a different playlist, so a track the
			// service is already holding is left alone. initialLoad is cleared either way, so
			// later reloads never autoplay.
			if(initialLoad && playlist != null && playerService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
				if(playerService.isIdle() && !samePlaylist)
				{
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	private void updateShuffleIndicator(PlayOrder order)
	{
		// Any order other than SHUFFLE shows the off icon.
		ImageView iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if(iv != null)
		{
			switch(order)
			{
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the one the service holds, updates the
	 * indicator, stores the mode name under "PLAYLIST_MODE" and shows the message when one is
	 * given.
	 */
	private void setShuffleMode(PlayOrder mode, String toastMessage)
	{
		Playlist currentPlaylist = null;
		if(playlist != null)
		{
			playlist.setPlayOrder(mode);
			if(mode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if(playerService != null)
		{
			currentPlaylist = playerService.getPlaylist();
		}
		if(currentPlaylist != null)
		{
			currentPlaylist.setPlayOrder(mode);
			if(mode == PlayOrder.SHUFFLE)
			{
				// When the service holds the very object just shuffled, hasSameOrder matches and
				// it is not shuffled a second time; a separate playlist with a different order
				// gets its own shuffle.
				if(playlist == null || !currentPlaylist.hasSameOrder(playlist))
				{
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// getShuffleMode reads this key on every call, so the stored name is what later menus and
		// indicators show.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		// Any mode that matches no case shows the off icon.
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if(iv != null)
		{
			switch(mode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator and stores the mode
	 * name under "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if(playerService != null)
		{
			playerService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Empty or null text shows nothing; the Toast is created once with blank text and re-texted on
	 * later calls.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only while playing this very playlist, and the play button otherwise,
	 * so exactly one of the two is visible whenever both are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A service playing some other playlist still leaves the play button showing here.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);			
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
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
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	boolean isCached(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes index the playlist's current track, gives the playlist to the service and starts its
	 * play action with TRACK_INDEX. When the service is not bound yet, the same intent is used to
	 * bind; otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The adapter item at this index must exist, and the service must be bound, before
		// anything is sent.
		Object obj = getListAdapter().getItem(index);
		if(obj != null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.refresh();
			playerService.setAutoResume(false);
			Intent serviceIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Force track title to be updated
			trackTitleView = null;
			// bindRequested is set before binding so onStart does not bind a second time while
			// this bind is pending.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);				
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	// Selects the service's current track in the new playlist, then hands the playlist to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist. A service holding no
		// playlist, or this activity's own object, gets newPlaylist directly; a service holding an
		// unrelated playlist is left untouched by the early return.
		if(playerService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = playerService.getPlaylist();
			if(servicePlaylist != null)
			{
				if(servicePlaylist != playlist)
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Example: the service is on index 3, but in newPlaylist that track sits at 5;
					// item 3 differs, indexOf finds 5, and 5 becomes current. When nothing
					// matches, the index stays -1 and the current index is not changed.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only when it points at the item the service
					// is playing in newPlaylist. Otherwise the item is looked up in newPlaylist,
					// first by identity and then by path, and -1 means not found.
					if(!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index), playerService.getCurrentItem()))
					{
						AudioItem item = playerService.getCurrentItem();
						if(item != null)
						{
							index = newPlaylist.indexOf(item);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's state, so rows and buttons show the state
				// of the track that is really playing.
				newPlaylist.setPlayerState(playerService.getState());
			}
			playerService.setPlaylist(newPlaylist);
			playerService.refresh();
		}
	}

	/**
	 * Does nothing until the current time view has been found; the view is made visible so a blink
	 * that left it hidden cannot hide it again.
	 */
	void startTimeBlink()
	{
		if(timeBlinker != null && timeCurrentView != null)
		{
			timeBlinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopTimeBlink()
	{
		if(timeBlinker != null)
		{
			timeBlinker.stop();
		}
	}

	/**
	 * Puts the bar at 0 and the current time text at "0:00"; the total time is left as it was.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	void updateModeIndicators()
	{
		// Both modes come from the shared preferences, so the indicators match what the menus
		// show.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void setTotalTime(String text)
	{
		if(timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if(timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * Gives the localized name used in error toasts; any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	void setCurrentTime(String text)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and used by the
	 * receivers to tell a real title from the no_track text.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist that carries only the id, load mode, modes and owner, publishes it as the
	 * manager's current playlist, and starts the EXPAND action with the four resource array ids.
	 * The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner stays on until
	 * then.
	 */
	final void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.dorvitor.english.Audio63678.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63678_PlaylistManager.class);
		Playlist p = new PlaylistBuilder(this).setId("Audio63678/playlist_470565_492409_63678")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if(p != null)
		{
			// Set before startService, so the manager finds this playlist when it handles the
			// intent.
			Audio63678_PlaylistManager.setCurrentPlaylist(p);
			playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63678_track_files);
			playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63678_track_titles);
			playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63678_track_descriptions);
			playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63678_track_types);
			playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63678_playlist.json");
			playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(playlistIntent);
			showRefreshProgress();
		}
		else
		{
			// Without a playlist to expand, the list is just redrawn with what it already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * Returns the stored mode name, defaulting to OFF when none is stored. Enum.valueOf throws
	 * IllegalArgumentException for a name that is not a constant, so only mode names may be
	 * written under "REPEAT_MODE". The playlist, the service and then OFF are used only when no
	 * preferences object is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if(playerService != null)
			{
				repeatMode = playerService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	final PlayOrder getShuffleMode()
	{
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			shuffleMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.getPlayOrder();
			}
			else if(playerService != null)
			{
				shuffleMode = playerService.getPlayOrder();
			}
			else
			{
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its top offset in pixels, which is negative when the row is
	 * partly off screen. Example: row 4 scrolled up by 12 px is saved as listIndex 4 and listTop
	 * -12, and updateList restores exactly that. With a playlist, its state name and current index
	 * are stored too.
	 */
	private void savePlaybackPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", index);
				prefsEditor.putInt("listTop", top);
				if(playlist != null)
				{
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * True only with a bound service whose playlist is the same playlist as the activity's; most
	 * control and broadcast handling depends on this.
	 */
	final boolean isPlayingCurrentPlaylist()
	{
		return (playerService != null && playlist != null &&
				playlist.isSamePlaylist(playerService.getPlaylist()));
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only a phone type of NONE
	 * reports false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Picks share text in order: the service's now-playing text when it is prepared, leaving out
	 * the no_track placeholder, plus the URI if the item allows it; otherwise the playlist's
	 * current item; otherwise the activity title.
	 */
	private Intent createShareIntent()
	{
		String nowPlayingText = "";
		if(playerService != null && playerService.isPrepared())
		{
			String title = playerService.getNowPlayingText();
			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				nowPlayingText = getString(R.string.listening_to, title);
			}
			AudioItem item = playerService.getCurrentItem();
			if(item != null && item.shouldShareUri())
			{
				if(nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}
				nowPlayingText += item.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem audioItem = playlist.getCurrentItem();
			nowPlayingText = buildNowPlayingText(audioItem);
		}
		if(nowPlayingText.length() == 0)
		{
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, selectedIndex));
		}
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return sendIntent;
	}

	/**
	 * With the refresh item present, the spinner replaces it at once. Without it, refreshing is
	 * set so onCreateOptionsMenu starts the spinner when the menu is built.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		}
		else
		{
			refreshing = true;
		}
	}

	/**
	 * Clears both the spinner and the pending flag, so a later menu rebuild does not start the
	 * spinner again.
	 */
	final void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshing = false;
	}

	/**
	 * Re-finds the bar on every call and enables it only while the service plays this playlist.
	 * Once the service is prepared, the maximum, position and both time labels come from it, with
	 * -1 shown as "0:00", and while playing, progressUpdater is scheduled one second later. The
	 * change listener and the button state are set again on each call.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(playerService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(playerService.isPrepared())
				{
					seekBar.setMax(playerService.getDuration());
					// trackTitleView is null after playTrack or onStop, which is when the title is
					// taken from the service again.
					if(trackTitleView == null)
					{
						setTrackTitle(playerService.getNowPlayingText());
					}
					int position = playerService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = playerService.getDuration();
					if(duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if(playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarProgressListenerLegacy(this));
				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the playlist as the manager's current one before starting SAVE, so the save writes
	 * this playlist to "Audio63678_playlist.json".
	 */
	final void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.dorvitor.english.Audio63678.PlaylistManager.action.SAVE", null, this, Audio63678_PlaylistManager.class);
		playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63678_playlist.json");
		Audio63678_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	// Implementation of View.OnClickListener
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				if(playerService != null)
				{
					// The service gets this playlist first, so the play intent's track index
					// refers to it; with no playlist, index 0 is sent.
					playerService.setPlaylist(playlist);
					playerService.refresh();
					Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.sendEvent("Audio", "Play", "Audio63678");
				}								
			}
			else if(id == R.id.pause)
			{
				if(playerService != null)
				{
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}								
			}
			else if(id == R.id.stop)
			{
				if(playerService != null)
				{
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}								
			}
			else if(id == R.id.prev)
			{
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle_box)
			{
				PlayOrder shuffleMode = getShuffleMode();
				if(shuffleMode == PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlayOrder.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat_box)
			{
				RepeatMode mode = getRepeatMode();
				switch(mode)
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
				}				
			}
		}
	}

	/**
	 * Sets up the layout, controls, action bar and background, then restores saved fields, and
	 * only then decides where the playlist comes from. That decision needs showingTrackInfo and
	 * pendingInfoItem, which are restored first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean hasTrackInfo = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// Force inflation to use default ID explicitly set onto ViewStub
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if(inflatedView == null)
			{
				musicControls.setVisibility(View.GONE);	
			}
			else
			{
				TextView trackTitle = (TextView)inflatedView.findViewById(R.id.track_title);
				if(trackTitle != null)
				{
					// A parse failure leaves the title in its layout colour.
					try
					{
						int tintColor = ColorParser.parse("#bebebe");
						trackTitle.setTextColor(tintColor);
					}
					catch(IllegalArgumentException e)
					{}
				}
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if(shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if(repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}
		Analytics.initTrackers(this);
		// Determine the logical tab for the activity
		if(selectedIndex == -1)
		{
			selectedIndex = ActionBarHelper.getThemeId(this);
		}
		// Set up the action bar
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, selectedIndex);
		}
		ListView lv = getListView();
		registerForContextMenu(lv);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if(backgroundImage != null)
		{
			Resources res = getResources();
			BackgroundImageLoader.load(backgroundImage, res, R.drawable.audio63678_background_image);
		}
		// Restores the fields written by onSaveInstanceState under the same keys; a saved title is
		// shown at once.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null)
			{
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		initialLoad = (savedInstanceState == null);
		// When the manager is not busy, an expandable playlist is requested with LOAD and a
		// non-expandable one is built here; when the manager is busy, its broadcast will deliver
		// the playlist.
		if(!Audio63678_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63678_track_types,
					R.array.Audio63678_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age sent to the manager is 0 when a track info dialog is showing or
				// pending after recreation, otherwise 86400000 ms, which is 24 hours.
				long maxAge = (showingTrackInfo || hasTrackInfo) ? 0 : 86400000L;
				Intent playlistIntent = new Intent("com.dorvitor.english.Audio63678.PlaylistManager.action.LOAD", null, this, Audio63678_PlaylistManager.class);
				playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63678_playlist.json");
				playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(playlistIntent);
			}
			else
			{
				// Built synchronously from the four resource arrays with the stored modes, so the
				// list can be shown at once.
				playlist = new PlaylistBuilder(this).setId("Audio63678/playlist_470565_492409_63678")
						.setTracks(this,
								R.array.Audio63678_track_files,
								R.array.Audio63678_track_titles,
								R.array.Audio63678_track_descriptions,
								R.array.Audio63678_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updateList(lv);							
			}
		}
		else
		{
			// After recreation the saved bundle has already restored these flags, so they are
			// worked out again only on a fresh start.
			if(savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this,
					R.array.Audio63678_track_types,
					R.array.Audio63678_track_files);
				playlistExpandable = needRefreshAction;
			}
			if(Audio63678_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        // The display is read directly from WindowManager; the rotation is stored only when a
        // display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if(d != null)
        {
            screenRotation = d.getRotation();
        }
	}

	/**
	 * Each entry's item id is the row position and its group id picks the action in
	 * onContextItemSelected; listOffset turns the row into a playlist index. Example: row 2 with
	 * offset 0 is playlist item 2. Nothing is added for an index outside the playlist, and a
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int itemIndex = info.position + listOffset;
		if(playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if(item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				// The info entry is offered only when the item exists; the other entries appear
				// even when the item lookup returned null.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}
			if(ringtoneEnabled && hasTelephony())
			{
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids are shared with onPrepareDialog: 0 is built by DialogFactory, 2 shows track info,
	 * and 3 is the cancelable progress dialog while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch(id)
		{
			case 0:
				result = DialogFactory.create(this);
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
				// reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
	               .setView(trackInfoView).setPositiveButton(android.R.string.ok, new ClearLoadingFlagOnClickB(this))
	               .setOnCancelListener(new ClearLoadingFlagOnCancelB(this))
	               .create();
	            break;
			case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new CancelTrackInfoTaskLegacy(this));            
	            result = progressDialog;
	            break;
			default:
				result = super.onCreateDialog(id);
	             break;
		}
		return result;
	}

	/**
	 * The share provider receives an intent built when the menu is created, so it holds the text
	 * current at that moment. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner that was requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if(shareActionProvider != null)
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
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshing)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blinker, cancels any info loader and drops the service and background image
	 * references after the superclass has run.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		playerService = null;
		if(backgroundImage != null)
		{
			// Both drawables are cleared before the view reference is dropped.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Position is a list row, so listOffset is added to get the playlist index before the track is
	 * played.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int itemIndex = position + listOffset;
		if(itemIndex >= 0)
		{
			playTrack(itemIndex);
			Analytics.sendEvent("Audio", "Play", "Audio63678");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The menu item id carries the row position, and -1 means the item did not come from this
	 * screen's entries, so it goes to the superclass. Each handled group returns true even when
	 * its action could not be taken.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem)
	{
		boolean handled = false;
		int itemIndex = aItem.getItemId();
		if(itemIndex != -1)
		{
			itemIndex += listOffset;
			switch(aItem.getGroupId())
			{
				case 6:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if(item != null)
						{
							// Remembered before showing dialog 3, because onPrepareDialog reads
							// pendingInfoItem to start the loader.
							pendingInfoItem = item;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 1:
					if(ringtoneEnabled)
					{
						setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
				case 2:
					if(notificationEnabled)
					{
						setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
				case 3:
					if(alarmEnabled)
					{
						setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
				case 4:
					if(shareEnabled)
					{
						Intent sendIntent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);
							if(audioItem != null)
							{
								String nowPlayingText = buildNowPlayingText(audioItem);
								if(nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, selectedIndex));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
						if(sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				case 14:
					playTrack(itemIndex);
					Analytics.sendEvent("Audio", "Play", "Audio63678");
					handled = true;
					break;
				case 15:
					playTrack(itemIndex);
					Analytics.sendEvent("Audio", "Play", "Audio63678");
					handled = true;
					break;
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service is playing; other rows are ignored.
				case 16:
					if(playerService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							playerService.refresh();
							playerService.setAutoResume(false);
							Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
					break;
				case 17:
					if(playerService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							playerService.refresh();
							playerService.setAutoResume(false);
							Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;
				// On the current track the service seeks to 0 and the cached position is reset; on
				// another track only the cached position is reset, which needs a bound cache
				// service. Rows are redrawn when something changed.
				case 18:
					if(playerService != null && playlist != null)
					{
						boolean changed = false;
						if(playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							playerService.refresh();
							playerService.setAutoResume(false);
							playerService.seekTo(0);
							if(cacheService != null)
							{
								cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
							}
							changed = true;
						}
						else if(cacheService != null)
						{
							cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
							changed = true;
						}
						if(changed)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Queues a download for a cacheable item that is not a live stream, with autoplay
				// on. A bound cache service is called directly; otherwise AudioCacheService is
				// started with FROM_URI and AUTOPLAY.
				case 11:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if(item != null)
						{
							if(item.isCacheable())
							{
								if(!item.getType().isLiveStream())
								{
									if(cacheService != null)
									{
										cacheService.startDownload(item.getUri(), false, true);
									}
									else
									{
										Intent downloadIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI", item.getUri());
										downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
										startService(downloadIntent);
									}
									Analytics.sendEvent("Audio", "Play", "Audio63678");
								}
							}
						}
					}
					handled = true;
					break;
				// Same as the autoplay download, with autoplay off and no analytics event.
				case 12:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if(item != null)
						{
							if(item.isCacheable())
							{
								if(!item.getType().isLiveStream())
								{
									if(cacheService != null)
									{
										cacheService.startDownload(item.getUri(), false, false);
									}
									else
									{
										Intent downloadIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI", item.getUri());
										downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					handled = true;
					break;
				// Cancelling needs the bound cache service; no intent is sent in its place.
				case 13:
					if(playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if(item != null)
						{
							cacheService.cancelDownload(item.getUri());												
						}
					}
					handled = true;
					break;
				// Deletes the cached file for the item, directly when the cache service is bound
				// and through a DELETE intent otherwise.
				case 19:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if(item != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCachedFile(item.getUri());
							}
							else
							{
								Intent deleteIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dorvitor.english.extra.FROM_URI", item.getUri());
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(aItem);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(aItem);
		}
		return handled;
	}

	/**
	 * Items not handled by the cases below go to ActionBarHelper and then to the superclass. The
	 * repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			case R.id.stop:
				if(playerService != null)
				{
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}								
				handled = true;
				break;
			case R.id.refresh:
				// The position is saved first, so updateList can restore the scroll after the
				// expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63678");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if(isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1)
				{
					// The playlist index minus listOffset gives the list row to scroll to.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;				
		}
		if(!handled)
		{
			if(!ActionBarHelper.handleMenuItem(this, item))
			{
				handled = super.onOptionsItemSelected(item);
			}
			else
			{
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Position and player state are saved on every pause, so a later updateList returns to the
	 * same place.
	 */
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each section's heading, line and text are shown only when that field is
	 * non-empty, and the description also restores its scroll offset after layout. For dialog 3, a
	 * loader is started that fits the item, and failures are reported through runnables posted to
	 * the handler.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			if(showingTrackInfo)
			{
				if(trackInfoView != null)
				{
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(text != null)
					{
						// An empty title still shows a line, using the track_has_no_title text.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							text.setText(trackInfoTitle);
						}
						else
						{
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(sv != null)
							{
								// Posted so the scroll is applied after the dialog has laid out
								// its text.
								sv.post(new ScrollToPositionLegacy(this, sv));
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if(id == 3)
		{
		    AudioItem item = pendingInfoItem;
			if(item != null)
			{
				// Live streams are asked for stream info by URI; other items go through a metadata
				// loader that reports to ShowInfoOnMetadataLegacy.
				if(item.getType().isLiveStream())
            	{
                	pendingInfoItem = item;
                	RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new ShowStreamInfo(this, item));
                	infoTask = remoteTask;
                	remoteTask.execute(item.getUri());
            	}
            	else
            	{
            		pendingInfoItem = item;
            		ShowInfoOnMetadataLegacy showInfo = new ShowInfoOnMetadataLegacy(this, item);
            		// Assets are opened through AssetFileDescriptor, with the playlist folder
            		// prefixed when there is one. Example: folder "audio" and URI "a.mp3" give
            		// "audio/a.mp3".
            		if(item.isAsset())
            		{
            			MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(showInfo);
            			infoTask = retrieverTask;
                		try
                		{
            				String fullFilePath = item.getUri();
            				String audioFolder = (playlist != null) ? playlist.getFolder() : null;
            				if(audioFolder != null && !"".equals(audioFolder))
            				{
            					fullFilePath = audioFolder + "/" + fullFilePath;
            				}
                			AssetFileDescriptor afd = getAssets().openFd(fullFilePath);
                			retrieverTask.execute(afd);
                		}
                		catch(IOException ioe)
        				{
        					ioe.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if(handler != null)
							{
								handler.post(new ShowInfoOnErrorLegacy(this, item));
							}
        				}
            		}
            		else
            		{
            			MetadataLoadTask loadTask = new MetadataLoadTask(showInfo);
            			infoTask = loadTask;
                		loadTask.execute(item.getUri());
            		}            		
            	}
			}
			else
			{
				// With no pending item, an error toast runnable is posted and an analytics event
				// records the null item.
				if(handler != null)
				{
					handler.post(new ToastTrackInfoErrorLegacy(this));
				}
                Analytics.trackSecondaryEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
		}
		else if(id == 0)
		{
			DialogFactory.prepare(dialog);
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the radio
	 * choices show what getShuffleMode and getRepeatMode return.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				PlayOrder shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = submenu.findItem(itemId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			int itemId = R.id.repeat_mode_off;
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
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
				}
				item = submenu.findItem(itemId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// LifecycleTracker is told of the restart only for expandable playlists.
		if(playlistExpandable)
		{
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied once and then dropped, so later resumes do not roll the list back to an old
		// position.
		if(listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Sets the flag that onPause clears again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back. The dialog's scroll
	 * offset is stored only while track info is showing, and onCreate reads 0 when the key is
	 * absent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if(pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);			
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with a START intent only when neither bound nor pending, registers the
	 * service, ringtone and playlist manager receivers when they are not already registered, then
	 * brings the seek bar up to date.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), selectedIndex);
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if(serviceReceiver == null)
		{
			IntentFilter serviceIntentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			serviceIntentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceIntentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			serviceIntentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			serviceIntentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver(this);
			if(serviceReceiver != null)
			{
				registerReceiver(serviceReceiver, serviceIntentFilter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if(playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds and clears both bind flags, and unregisters the receivers. The view
	 * references are cleared so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
        super.onStop();
        if(playlistExpandable && !Audio63678_PlaylistManager.isSavingOrExpanding(this))
        {
        	savePlaylist();
        }
        if(cacheRefreshTask != null)
        {
        	cacheRefreshTask.cancel(true);
        	cacheRefreshTask = null;
        }
		// bindRequested counts as well, so a bind still pending at stop is released too.
		if(serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * BroadcastReceiver to receive intents sent by the AudioCacheService
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    Audio63678 activity;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * BroadcastReceiver to receive intents sent by the AudioService
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
	    final Audio63678 activity;
	    
	    public AudioServiceReceiver(Audio63678 ma)
		{
			activity = ma;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(activity.isPlayingCurrentPlaylist())
			{
				if("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action))
	        	{
	        		String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
	        		// The STATE extra must be a PlayerState constant name; Enum.valueOf throws for
	        		// any other string.
	        		PlayerState state = PlayerState.valueOf(stateName);
	            	switch(state)
	            	{
	            		case Preparing:
		        			if(activity.playerService != null)
		        			{
		        				activity.setTrackTitle(activity.playerService.getNowPlayingText());
		        			}
		        			activity.updatePlayPauseButtons(true);
		        			activity.startTimeBlink();
	    					if(activity.seekBar != null)
		        			{
		        				activity.seekBar.setProgress(0);
		        			}
		        			activity.setCurrentTime("0:00");
	            			break;
	            		case Stopped:
	            			activity.resetSeekBar();
	            			activity.updatePlayPauseButtons(false);
	            			activity.stopTimeBlink();
	    					// On stop a real title is blanked, while the no_track placeholder is
	    					// left showing.
	    					if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
	    					{
	    						activity.setTrackTitle("");
	    					}
	            			break;
	            		case Playing:
	            			activity.updateSeekBar();
	            			activity.updatePlayPauseButtons(true);
	            			activity.startTimeBlink();
	            			break;
	            		case Paused:
	                		activity.updatePlayPauseButtons(false);
	                		activity.stopTimeBlink();
	            			break;
	            		default:
	            			break;
	            	}
	        		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	    			if(adapter != null)
	    			{
	    				adapter.notifyDataSetChanged();
	    			}
	        	}
	    	    else if("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action))
	        	{
	    	    	if(activity.seekBar != null)
	    	    	{
	        			int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
	        			activity.seekBar.setProgress(position);
	        			activity.setCurrentTime(TimeFormatter.format(position));
		    		}
	        	}
	    	    else if("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        	{
	    	    	String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
	        		// Empty text becomes the no_track placeholder. A real title arriving while
	        		// stopped is shown as blank, so a stopped player does not show a stale title.
	        		if(text == null || text.length() == 0)
	        		{
	        			text = activity.getString(R.string.no_track);
	        		}
	        		else if(activity.playerService != null && activity.playerService.getState() == PlayerState.Stopped &&
	            			activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
	        			text = "";
					}
	        		activity.setTrackTitle(text);
	        	}
	    	    else if("com.dorvitor.english.broadcast.ERROR".equals(action))
	        	{
	    	    	String text = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
	        		if(text != null)
	        		{
	        			activity.setTrackTitle(text);
	        		}
	        	}
			}
		}
	}

	/**
	 * BroadcastReceiver to receive intents sent by the Audio63678_PlaylistManager
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    final Audio63678 activity;
	    
	    public PlaylistManagerReceiver(Audio63678 ma)
		{
			activity = ma;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds the same playlist as the old one, false with no bound service.
				boolean isMainPlaying = true;
				if(activity.playerService == null || (activity.playerService.getPlaylist() != null && !activity.playerService.getPlaylist().isSamePlaylist(activity.playlist)))
	    		{
	    			isMainPlaying = false;
	    		}
				// The modes are read from preferences rather than taken from the loaded playlist,
				// so a load cannot change the user's choice.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder shuffleMode = activity.getShuffleMode();
	    		Playlist p = Audio63678_PlaylistManager.getCurrentPlaylist();
	    		if(p != null)
	    		{
	    			activity.playlist = p;
	    			activity.playlist.setRepeatMode(repeatMode);
	    			activity.playlist.setPlayOrder(shuffleMode);
	    			activity.syncServicePlaylist(activity.playlist);
	    			activity.updateList(activity.getListView());
	    			// Sync ui modes
	    			activity.updateModeIndicators();
	    			activity.savePlaylist();
	    			if(isMainPlaying)
	    			{
	    				activity.playerService.setPlaylist(activity.playlist);
	    				activity.playerService.refresh();
	    			}
	    			activity.updateSeekBar();
	    			// updateSeekBar starts no timer, so a paused player also has its time
	    			// blinker stopped here.
	    			if(activity.playerService != null && activity.isPlayingCurrentPlaylist() && activity.playerService.getState() == PlayerState.Paused)
	    			{
	    				activity.stopTimeBlink();
	            	}
	    		}
	    		// Else leave existing playlist
	    	}
	    	else if("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    	{
	    		activity.expandPlaylist();
	    	}
	    	else if("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
	    		boolean isMainPlaying = true;
	    		if(activity.playerService == null || (activity.playerService.getPlaylist() != null && !activity.playerService.getPlaylist().isSamePlaylist(activity.playlist)))
	    		{
	    			isMainPlaying = false;
	    		}
	    		RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder shuffleMode = activity.getShuffleMode();
				Playlist p = Audio63678_PlaylistManager.getCurrentPlaylist();
	    		if(p != null)
	    		{
	    			activity.playlist = p;
	    			activity.playlist.setRepeatMode(repeatMode);
	    			activity.playlist.setPlayOrder(shuffleMode);
	    			activity.syncServicePlaylist(activity.playlist);
	            	activity.updateList(activity.getListView());
	    			// Sync ui modes
	            	activity.updateModeIndicators();
	            	if(isMainPlaying)
	    			{
	    				activity.playerService.setPlaylist(activity.playlist);
	    				activity.playerService.refresh();
	    			}
	    		}
				// Hidden whether or not the manager had a playlist, so a finished expansion does
				// not leave the spinner running.
				activity.hideRefreshProgress();
	    		// Else leave existing playlist
	    	}
	        else if("com.dorvitor.english.Audio63678.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	            String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
	            if(status != null)
	            {
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
	            }
	        }
		}
	}

	/**
	 * BroadcastReceiver to receive intents sent by the SetRingtoneService
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver
	{
	    final Audio63678 activity;
	    
	    public SetRingtoneReceiver(Audio63678 ma)
		{
			activity = ma;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.dorvitor.english.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
