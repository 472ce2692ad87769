/*
 * Activity that shows a fixed audio playlist with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound audio service through start intents. onCreate either builds the
 * playlist from resource arrays or, for expandable tracks, asks the playlist manager service to
 * load a saved file, whose result arrives through the playlist manager receiver. onStart binds the
 * service and registers three receivers, and onStop undoes all of it, so service, receiver and
 * cached view references hold only between those calls. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both the activity's playlist and the service. Long-pressing a
 * row opens a context menu whose group ids select actions in onContextItemSelected.
 */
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

public class Audio63467 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Passed to PlaylistBuilder.setId in both onCreate and expandPlaylist, so both paths build
     * the same playlist.
     */
    private static final String PLAYLIST_ID = "Audio63467/playlist_470565_492409_63467";
	
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog fills it in or
	 * starts its work.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Keys of the instance-state bundle, written in onSaveInstanceState and read back in onCreate
	 * and onRestoreInstanceState.
	 */
	private static final String KEY_LIST_STATE = "listState";
	private static final String KEY_AUDIO_ITEM = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TITLE = "TrackInfoTitle";
	private static final String KEY_ARTIST = "TrackInfoArtist";
	private static final String KEY_YEAR = "TrackInfoYear";
	private static final String KEY_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_SHOW_REFRESH_INDICATOR = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Keys in the activity's private preferences, written by savePlaybackState and used to restore
	 * the list scroll.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Shuffle and repeat keys live in the shared PREFS file and hold enum names that are read back
	 * with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final String PREFS = "com.dorvitor.english.AudioActivity";
	
	private static boolean ENABLE_HOME_AS_UP = true;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	private Audio63467$PlaylistManagerReceiver playlistManagerReceiver;
	
	private RefreshCacheTask2 loadTask;
	
	private View trackInfoView;
	
	/**
	 * Last fetched track metadata for the info dialog; it is carried across recreation in the
	 * instance-state bundle.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; it is set before the progress dialog is shown and read in
	 * onPrepareDialog.
	 */
	AudioItem trackInfoItem;
	
	TrackInfoTask infoTask;

	/**
	 * True when the track arrays must be expanded by the playlist manager; this decides whether
	 * onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True only for a fresh start; the first refreshListAdapter with a bound service may start
	 * track 0 and then clears it.
	 */
	boolean firstLoad;
	
	private boolean retainingInstance;
	
	private Parcelable listState;
	
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh indicator that was requested before the menu existed;
	 * onCreateOptionsMenu shows it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	
	/**
	 * Added to list row positions to turn them into playlist indices.
	 */
	private int itemOffset;
	
	Playlist playlist;
	
	PlaylistLoader playlistLoader;
	
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Last text passed to setTrackTitle, kept so the receiver can tell whether the title is the
	 * no-track string and so it survives recreation.
	 */
	String statusText;
	
	AudioService audioService;
	
	private Audio63467$AudioServiceReceiver audioServiceReceiver;
	
	boolean blinkHidden;
	boolean serviceReady;
	
	AudioCacheService audioCacheService;
	
	private Audio63467$SetRingtoneReceiver setRingtoneReceiver;
	
	int themeId = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	boolean serviceBound = false;
	/**
	 * Set when bindService has been requested, so onStart and playTrack do not bind twice; onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Each context-menu entry and its action is offered only while its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	private boolean shareMenuEnabled = true;
	
	boolean autoplay = false;
	
	private final Handler handler = new Handler();
	
	private int rotation = -1;
	
	private ServiceConnection audioConnection = new AudioServiceConnection15(this);
	private ServiceConnection audioCacheConnection = new CacheServiceConnection44(this);
    
	/**
	 * Blinks the elapsed time while paused; progressRunnable is posted from updateSeekBar while
	 * the track plays.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable22(this));
	Runnable progressRunnable = new ProgressUpdateRunnable14(this);
    
	/**
	 * Builds the share text for one item. Example: title "T", artist "A", album "B" gives "T (A,
	 * B)" inside R.string.listening_to. With no title the URI is used instead. With neither, or a
	 * null item, it gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text;
		if(audioItem != null) {
			text = audioItem.getTitle();
			if(text != null && text.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum) {
							details = details + ", " + album;
						}
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					else if(hasAlbum) {
						details = details + album;
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					else if(hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// With shouldShareUri the URI is appended after a space, e.g. "T (A, B) u" for URI
				// "u".
				if(audioItem.shouldShareUri()) {
					if(text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.getUri();
				}
			}
			else {
				String uri = audioItem.getUri();
				if(uri != null && uri.length() > 0) {
					text = audioItem.getUri();
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
	}
    
	/**
	 * Checks in turn for mounted external storage, a playlist, a valid item, a non-live item and,
	 * for ringtones, a phone radio; each failed check shows its own toast. Only when all checks
	 * pass are the item, the playlist folder and the type handed to SetRingtoneService. Toasts
	 * that name the type go through getRingtoneTypeName, which throws for an unknown type.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
	    	if(playlist != null) {
				AudioItem item = null;
	    		if(playlist.isValidIndex(position)) {
	    			item = playlist.getItem(position);
	    		}
	
	    		if(item != null) {
	    			if(item.getType().isLiveStream()) {
		        		Toast.makeText(this,
		        		        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();	    				
	    			}
	    			else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
		        		Toast.makeText(this,
		        		        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();	    				
	    			}
	    			else {
			    		Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
			    		intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    		intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
	    			}
	        	}
	        	else {
	    			Toast.makeText(this,
	                		R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	    	}
	    	else {
	    		Toast.makeText(this,
                		R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		}
		else {
    		Toast.makeText(this,
    		        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, then
	 * restores the saved scroll position. A null list view does nothing.
	 */
	void refreshListAdapter(ListView listView) {
		if(listView != null) {
	        if(getListAdapter() == null) {
		        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63467));
	        }
	        else {
		        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		        if(adapter != null) {
		        	adapter.setPlaylist(playlist);
		        }
	        }
	
            // Restore scroll index
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
				int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
				int listTop = settings.getInt(PREF_LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
            }
            // On a fresh start with the service bound, track 0 starts when the service is idle or
            // is prepared on another playlist; firstLoad is cleared as soon as this check runs, so
            // it happens at most once per creation.
            if(firstLoad && playlist != null && audioService != null) {
            	boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
            	if(audioService.isIdle() || 
            			(audioService.isPrepared() && !isPlayingPlaylist)) {
                	playTrack(0);
            	}
            	
            	firstLoad = false;
            }
        }
	}
	
	void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
		if(image != null) {
			switch(playOrder) {
			case SHUFFLE:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			case SEQUENTIAL:
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the activity playlist and to the service's playlist, updates the
	 * indicator, persists the choice and shows the message if one is given.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String message) {
		if(playlist != null) {
			playlist.setPlayOrder(playOrder);
			
			if(playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);

			// The service copy is reshuffled only when hasSameOrder reports a different order from
			// the activity playlist, so a copy that already matches keeps its order.
			if(playOrder == PlayOrder.SHUFFLE) {
	        	boolean playlistMatches = false;
		        if(playlist != null) {
		        	playlistMatches = servicePlaylist.hasSameOrder(playlist);
		        }
	        	
	        	if(!playlistMatches) {
	        		servicePlaylist.shuffle();
	        	}
			}
		}
		
		updateShuffleIndicator(playOrder);
		
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			// Save mode in preferences
			if(editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playOrder.name());
				editor.commit();
			}
		}
		
	    if(message != null && message.length() > 0) {
	    	showMessage(message);
		}
	}
	
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if(image != null) {
			switch(repeatMode) {
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			case OFF:
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Unlike the play order, the repeat mode is set on the service itself rather than on its
	 * playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Save setting in playlist
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		
		// Save setting in preferences
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

	    if(message != null && message.length() > 0) {
	    	showMessage(message);
		}
	}
	
	/**
	 * Reuses one Toast, so quick repeated toggles replace its text instead of queuing separate
	 * toasts.
	 */
	private void showMessage(String message) {
	    if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
	    }
	}
	
	/**
	 * Pause is shown only when playing and this screen's playlist is the service's; when both
	 * buttons are found, exactly one of them is visible.
	 */
	void updatePlayPauseButtons(boolean isPlaying) { 
		boolean showPause = false;
		if(isPlaying && isPlayingPlaylist()) {
			showPause = true;
		}
		
    	// Set play button
		if(playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);	
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

    	// Set pause button
		if(pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache path
	 * for that URI.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Sets the index on the playlist, hands the playlist to the service with auto-resume off, and
	 * starts the service with the play action and the index. The adapter must have an item at
	 * trackIndex. Nothing is started without a bound service.
	 */
	void playTrack(int trackIndex) {
    	if(playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if(item != null) {
        	if(audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.refresh();
	        	audioService.setAutoResume(false);
	        	Intent intent = new Intent(audioService.getPlayAction(), null, this, 
	        			audioService.getClass());
	        	intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
	        	startService(intent);

		        // Clearing the title view makes the next updateSeekBar pull the title from the
		        // service.
		        trackTitleView = null;
				// When not bound yet, the play intent is also used to bind; otherwise the seek bar
				// is refreshed at once.
				if(!serviceBound) {
					serviceBinding = true;
			    	bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
        	}
		}
	}
	
	/**
	 * Hands a newly loaded playlist to the service without losing the current track. When the
	 * service holds a different object of the same playlist, its current index is kept only if it
	 * still points at the item being played. Otherwise the item is searched by identity and then
	 * by URI, e.g. an item found at 5 makes the index 5, and a result of -1 leaves the index
	 * unset. A service that holds a different playlist is left untouched.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				if(servicePlaylist != playlist) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// -1 means no current index. It also falls through when the stored index does
					// not point at the item the service is playing in newPlaylist.
					if(!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state so rows drawn from the new playlist match what
				// is playing.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	private void setTotalTime(String time) {
		if(timeTotal == null) {
			timeTotal = (TextView)this.findViewById(R.id.time_total);	
		}
		if(timeTotal != null) {
			timeTotal.setText(time);
		}
	}
	
	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	void setCurrentTime(String time) {
		if(timeCurrent == null) {
			timeCurrent = (TextView)this.findViewById(R.id.time_current);	
		}
		if(timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}
	
	/**
	 * statusText is recorded even when the view is missing, so it can be saved and compared later.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		
		if(trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);	
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Builds a playlist with the shared id and the stored modes but no tracks, makes it the
	 * manager's current playlist, and asks the manager to expand it from the track arrays and save
	 * the result. The answer arrives as PLAYLIST_EXPANDED or ERROR. If the builder gives null, a
	 * toast is shown and the list is refreshed with the existing playlist.
	 */
	final void expandPlaylist() {
	    Intent intent = new Intent("com.dorvitor.english.Audio63467.PlaylistManager.action.EXPAND", null, getApplicationContext(),
	    		Audio63467_PlaylistManager.class);

		Playlist playlist = new PlaylistBuilder(this)
			.setId(PLAYLIST_ID)
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(this.getClass().getName())
			.build();
		if(playlist != null) {
            Audio63467_PlaylistManager.setCurrentPlaylist(playlist);
    		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63467_track_files);
    		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63467_track_titles);
    		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63467_track_descriptions);
    		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63467_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63467_playlist.json");
        	intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
        	showRefreshIndicator();
		}
		else {
    		Toast.makeText(this,
    		                R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	    	refreshListAdapter(getListView());
		}
	}
	
	/**
	 * Preferences win, and a missing value falls back to the name of OFF, so the playlist or
	 * service fallback runs only if getSharedPreferences returns null. A stored name that is not a
	 * constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(settings != null) {
			playlistMode = PlayOrder.valueOf(settings 
					.getString(PREF_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
		}
		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.getPlayOrder();
			}
			else if(audioService != null) {
				playlistMode = audioService.getPlayOrder();
			}
			else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	
	private void savePlaybackState() {
		// Read the index of the item shown at the top of the list
	    int listIndex = getListView().getFirstVisiblePosition();
	    
	    // Read the top position of the list (if it is scrolled down, it is
	    // negative)
	    View listChild = getListView().getChildAt(0);
	    // Together with listIndex this lets setSelectionFromTop restore the exact pixel scroll,
	    // e.g. row 7 with top -20 puts row 7 twenty pixels above the list's top.
	    int listTop = (listChild == null) ? 0 : listChild.getTop();
	    
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if(edit != null) {
				edit.putInt(PREF_LIST_INDEX, listIndex);
				edit.putInt(PREF_LIST_TOP, listTop);
				
				// Player state and current index are stored only while a playlist exists.
				if(playlist != null) {
					edit.putString(PREF_PLAYER_STATE, playlist.getPlayerState().name());
					edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}
	
	/**
	 * Most controls and both playback receivers gate on this, so a service playing another
	 * playlist is never driven from this screen.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
	}
	
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a
	    // device without a phone radio.
	    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * While the service is prepared, its now-playing text is shared, with the current item's URI
	 * appended when it is shareable. Otherwise the text is built for the playlist's current item.
	 * When both give nothing, the screen title is shared.
	 */
	private Intent buildShareIntent() {
		String nowPlayingText = "";
    	if(audioService != null && audioService.isPrepared()) {
			String titleLabel = audioService.getNowPlayingText();
    		if(titleLabel != null && titleLabel.length() > 0 &&
    				!titleLabel.equals(getString(R.string.no_track))) {
    			nowPlayingText = getString(R.string.listening_to, titleLabel);
    		}

			AudioItem nowPlayingItem = audioService.getCurrentItem();

			if(nowPlayingItem != null && nowPlayingItem.shouldShareUri()) {
				if(nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += nowPlayingItem.getUri();
			}
    	}
    	else if(playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
    	}

		if(nowPlayingText.length() == 0) {
    		nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

		return shareIntent;
	}
	
	private void showRefreshIndicator() {
		// Before onCreateOptionsMenu has set refreshMenuItem, the request is only remembered and
		// replayed there.
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			// Start the indicator once the menu is created
			startProgressWhenReady = true;
		}
	}
	
	final void hideRefreshIndicator() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);			
		}
		// The pending flag is cleared too, so a later menu creation does not show a refresh that
		// has already finished.
		startProgressWhenReady = false;
	}
	
    final void updateSeekBar() {
    	// Looked up on every call because onStop drops the reference.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if(seekBar != null) {
        	// Disabled unless the service is bound and holds this playlist, so the user cannot
        	// seek in another playlist.
        	if(audioService == null || !isPlayingPlaylist()) {
	    		seekBar.setEnabled(false);
	    		return;
        	}

    		seekBar.setEnabled(true);

    		if(audioService.isPrepared()) {
	    		seekBar.setMax(audioService.getDuration());
                // A null title view, as left by playTrack or onStop, pulls the title from the
                // service once.
                if(trackTitleView == null) {
                	setTrackTitle(audioService.getNowPlayingText());
                }
	    		int current = audioService.getPosition();
	    		// The service reports -1 when it has no position or duration, and those are shown
	    		// as 0:00.
	    		if(current != -1) {
	    			seekBar.setProgress(current);
	                setCurrentTime(TimeFormatter.format(current));
	    		}
	    		else {
		    		seekBar.setProgress(0);
	        		setCurrentTime("0:00");
	    		}
	    		int total = audioService.getDuration();
	    		if(total != -1) { 
	    			setTotalTime(TimeFormatter.format(total));
	    		}
	    		else {
	    			setTotalTime("0:00");
	    		}
	    		if(audioService.isPlaying()) {
	    			// Posted once after 1000 ms while the track plays.
	    			seekBar.postDelayed(progressRunnable, 1000L);
	    		}
	    	}
    		else {
    			seekBar.setProgress(0);
    		}
			
			// Set listener for handling tracking touches
			seekBar.setOnSeekBarChangeListener(new SecondSeekBarListener(this));
    
			// audioService cannot be null here, because the early return above covers that case.
			updatePlayPauseButtons(audioService.isPlaying());
	    }
    }
    
    final void savePlaylist() {
	    Intent intent = new Intent("com.dorvitor.english.Audio63467.PlaylistManager.action.SAVE", null, this, Audio63467_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63467_playlist.json");
        // The manager reads the playlist from its static current slot, so the slot is set before
        // the save request is sent.
        Audio63467_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
	 * Play hands the playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Previous and next go through the service when it holds this playlist; otherwise
	 * they only move the playlist's index and redraw the list. Shuffle toggles between the two
	 * orders, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
	       	if(id == R.id.play) {
	        	if(audioService != null) {
	        		audioService.setPlaylist(playlist);
		        	audioService.refresh();
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
			                audioService.getClass());
			        intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
		            startService(intent);
		            
					Analytics.sendEvent("Audio", "Play",
							"Audio63467");
	        	}
	       	}
	       	else if(id == R.id.pause) {
	        	if(audioService != null) {
	        		Intent intent = new Intent(
	        				audioService.getPauseAction(), null, this,
	                        audioService.getClass());
	                startService(intent);
	        	}
	       	}
	       	else if(id == R.id.stop) {
	        	if(audioService != null) {
	        		Intent intent = new Intent(
	        				audioService.getStopAction(), null, this,
	                        audioService.getClass());
	                startService(intent);
	        	}
	       	}
	       	else if(id == R.id.prev) {
	        	if(isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
		                    audioService.getClass());
		            startService(intent);
	        	}
	        	else if(playlist != null) {
	        		playlist.previous();
		            BaseAdapter adapter = (BaseAdapter)getListAdapter();
		            if(adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
	        	}
	        	else {
	        		Toast.makeText(Audio63467.this,
            				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	       	}
	       	else if(id == R.id.next) {
	        	if(isPlayingPlaylist()) {
	        		Intent intent = new Intent(
							audioService.getNextAction(), null, this,
		                    audioService.getClass());
		            startService(intent);
	        	}
	        	else if(playlist != null) {
	        		playlist.next(AdvanceReason.MANUAL);
	        		
		            BaseAdapter adapter = (BaseAdapter)getListAdapter();
		            if(adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
	        	}
	        	else {
	        		Toast.makeText(Audio63467.this,
            				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	       	}
	       	else if(id == R.id.indicator_shuffle_box) {
	   			if(getPlaylistMode() == PlayOrder.SEQUENTIAL) {
	   				setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	   			}
	   			else {
	   				setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	   			}
	       	}
	       	else if(id == R.id.indicator_repeat_box) {
		    	RepeatMode repeatMode = getRepeatMode();
	    		switch(repeatMode) {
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

	/**
	 * The item id carries the list row and the group id the action. Every listed group returns
	 * true, even when a flag or null check skips the action, and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int position = item.getItemId();
		if(position != -1) {
			// Map the list row to the playlist index
			position += itemOffset;
			switch(item.getGroupId()) {
			case 1:
				// Ringtone
	        	if(ringtoneAllowed) {
        			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
	        	}
				break;
			case 2:
				// Notification sound
	        	if(notificationAllowed) {
        			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
	        	}
				break;
			case 3:
				// Alarm sound
		    	if(alarmAllowed) {
        			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
	        	}
				break;
			case 4:
				// Share
	        	if(shareAllowed) {
	        		Intent intent = null;
	        		if(playlist != null) {
	        			AudioItem audioItem = playlist.getItem(position);
	        			if(audioItem != null) {
		    	    		String nowPlayingText = buildNowPlayingText(audioItem);
		    	    		if(nowPlayingText.length() == 0) {
		    	        		nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitle(Audio63467.this, themeId));
		    	    		}
		
		    	    		intent = new Intent(Intent.ACTION_SEND);
		    	    		intent.setType("text/plain");
		    	    		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	        			}
	        			else {
	        				Toast.makeText(Audio63467.this,
	                        		R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        			}
	        		}
	        		else {
	    				Toast.makeText(Audio63467.this,
                        		R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	
	        		if(intent != null) {
        				startActivity(intent);
	        		}
	        	}
				break;
			case 6:
				// Track info
	        	if(playlist != null) {
		        	AudioItem audioItem = playlist.getItem(position);
		        	if(audioItem != null) {
		        		audioItem.getType().isLiveStream();
	        			trackInfoItem = audioItem;
	            		showDialog(DIALOG_GETTING_TRACK_INFO);
		        	}
	        	}
				break;
			case 11:
				// Download and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Goes through the bound cache service when there is one, otherwise through a
					// DOWNLOAD start intent; download-and-play and download-only differ only in
					// the last argument and the AUTOPLAY extra.
					if(audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
			    		if(audioCacheService != null) {
			    			audioCacheService.startDownload(audioItem.getUri(), false, true);
			    		}
			    		else {
				    		Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
				    				getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
				    		intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
				    		startService(intent);
			    		}
						
						Analytics.sendEvent("Audio", "Play",
								"Audio63467");
					}
				}
            	break;
			case 12:
				// Download only
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
			    		if(audioCacheService != null) {
			    			audioCacheService.startDownload(audioItem.getUri(), false, false);
			    		}
			    		else {
				    		Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
				    				getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
				    		intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
				    		startService(intent);
			    		}
					}
				}
            	break;
        	case 13:
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
            	break;
			case 14:
				playTrack(position);
	        
				Analytics.sendEvent("Audio", "Play",
						"Audio63467");
				break;
			case 15:
				playTrack(position);
	        
				Analytics.sendEvent("Audio", "Play",
						"Audio63467");
				break;
			case 16:
				// Pause
	        	if(audioService != null && playlist != null &&
		        		playlist.isSamePlaylist(audioService.getPlaylist()) &&
		        		playlist.isCurrentIndex(position)) {
		        	audioService.refresh();
		        	audioService.setAutoResume(false);
		    		Intent intent = new Intent(
		    				audioService.getPauseAction(), null, this,
		                    audioService.getClass());
		            startService(intent);
	        	}
				break;
			case 17:
				// Stop
	        	if(audioService != null && playlist != null &&
		        		playlist.isSamePlaylist(audioService.getPlaylist()) &&
		        		playlist.isCurrentIndex(position)) {
		        	audioService.refresh();
		        	audioService.setAutoResume(false);
		    		Intent intent = new Intent(
		    				audioService.getStopAction(), null, this,
		                    audioService.getClass());
		            startService(intent);
	        	}
				break;
			case 18:
				// Reset the saved position to the start
            	if(audioService != null && playlist != null) {
                	boolean handledResume;
        			// For the track the service is playing, it seeks to 0 and clears the cached
        			// position; for any other track, only the cached position is cleared. The list
        			// redraws only when something was reset.
        			if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        				audioService.refresh();
        				audioService.setAutoResume(false);
        				audioService.seekTo(0);
                        if(audioCacheService != null) {
                        	audioCacheService.setPosition(playlist.getItemUri(position), 0);
                        }
                        handledResume = true;
        			}
        			else if(audioCacheService != null) {
                    	audioCacheService.setPosition(playlist.getItemUri(position), 0);
                		handledResume = true;
                    }
        			else {
        				handledResume = false;
        			}
                    
                    if(handledResume) {
                		BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if(adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    }
            	}
				break;
			case 19:
				// Delete from cache
            	if(playlist != null) {
                	AudioItem audioItem = playlist.getItem(position);
                	if(audioItem != null) {
                		if(audioCacheService != null) {
                        	audioCacheService.deleteCachedFile(audioItem.getUri());
                		}
                		else {
                			Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
                					getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                			startService(intent);
                		}
                	}
            	}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the controls, wires the click listeners and restores saved state, then chooses a
	 * playlist path. Expandable tracks with no manager work in flight send a LOAD request and wait
	 * for the receiver. Fixed tracks are built and shown right away. While the manager is already
	 * busy, only the flags and the indicator are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
    	
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if(controls != null) {	
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout, so lookups such as
			// R.id.play still work.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if(inflated == null) {
				controls.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if(trackTitle != null) {
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Just use default color.
					}
				}
			}
		}
		
		if(playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
			
		if(pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);
		
		if(themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);

    	backgroundImage = (ImageView)findViewById(R.id.background_image);
    	if(backgroundImage != null) {
        	BackgroundImageLoader.load(backgroundImage, getResources(), 
        			R.drawable.audio63467_background_image); 	
    	}
        
        boolean needRetrieveTrackInfo = false;
        if(savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
	        trackInfoItem = savedInstanceState.getParcelable(KEY_AUDIO_ITEM);
	        // The info fetch resumes after recreation when a fetch was pending or the dialog was
	        // showing.
	        needRetrieveTrackInfo = trackInfoItem != null || showingTrackInfo;
	        trackTitle = savedInstanceState.getString(KEY_TITLE);
	        trackAlbum = savedInstanceState.getString(KEY_ALBUM);
	        trackArtist = savedInstanceState.getString(KEY_ARTIST);
	        trackYear = savedInstanceState.getString(KEY_YEAR);
	        trackShoutcast = savedInstanceState.getString(KEY_SHOUTCAST);
	        trackDescription = savedInstanceState.getString(KEY_DESCRIPTION);
	        trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

	        statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
	        if(statusText != null) {
	        	setTrackTitle(statusText);
	        }
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_SHOW_REFRESH_INDICATOR);
	        needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
	        playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        
        // Only a fresh start may autoplay in refreshListAdapter.
        firstLoad = (savedInstanceState == null);
        
        if(!Audio63467_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio63467_track_types,
    				 R.array.Audio63467_track_files);
        	if(playlistExpandable) {
	        	needRefreshAction = true;
	        	
	        	// Reload only when older than a day unless track info is pending
	        	long maxAgeMillisecs = 0;
	        	if(!showingTrackInfo && !needRetrieveTrackInfo) {
	        		// 86400000 ms is 24 × 60 × 60 × 1000, one day.
	        		maxAgeMillisecs = 86400000L;
	        	}
	    		
	    	    Intent intent = new Intent("com.dorvitor.english.Audio63467.PlaylistManager.action.LOAD", null, this, Audio63467_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63467_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				startService(intent);
            }
        	else {
	    		playlist = new PlaylistBuilder(this)
				    	.setId(PLAYLIST_ID)
						.setTracks(this, R.array.Audio63467_track_files,
							R.array.Audio63467_track_titles,
							R.array.Audio63467_track_descriptions,
							R.array.Audio63467_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(this.getClass().getName())
						.build();
 
	    		refreshListAdapter(listView);
        	}
    	}
        else {
        	// After recreation these flags come from the bundle, so they are recomputed only on a
        	// fresh start.
        	if(savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio63467_track_types, R.array.Audio63467_track_files);
            	needRefreshAction = playlistExpandable;
        	}

        	if(Audio63467_PlaylistManager.isExpanding(this)) {
        		showRefreshIndicator();
        	}
        }

    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		if(display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Each entry uses the row without the offset as its item id, and onContextItemSelected adds
	 * itemOffset back. Rows outside the playlist get no entries, and the ringtone entry also needs
	 * a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int position = info.position + itemOffset;

        /* Check that position is within bounds */
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if(notificationAllowed) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if(alarmAllowed) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if(shareAllowed) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_ERROR:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its fields and scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new InfoDialogClickListener3(this))
			.setOnCancelListener(new InfoDialogCancelListener4(this))
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackInfoCancelListener4(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share provider gets its intent only here, so the shared text reflects the track at
		// the time the menu is created.
		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareActionProvider = 
					(ShareActionProvider)shareItem.getActionProvider();
				if(shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(menuInflater, menu);
        // refreshMenuItem is kept only while refresh is offered, and a refresh requested earlier
        // is shown now that the item exists.
        if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
        	if(startProgressWhenReady) {
        		showRefreshIndicator();
        	}
        }
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch and drops the service and image references held by the destroyed
		// activity.
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		timeBlinker.stop();

		
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		
		this.audioService = null;

		if(backgroundImage != null) {
			// Null out all references to images
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View view, int position, long rowId) {
		int trackIndex = position + itemOffset;
		
		// Negative indices after the offset are ignored.
		if(trackIndex >= 0) {
			playTrack(trackIndex);
    		
			Analytics.sendEvent("Audio", "Play",
					"Audio63467");
        }

		super.onListItemClick(l, view, position, rowId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
		case R.id.stop:
        	if(audioService != null) {
        		Intent intent = new Intent(
        				audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
        	}
			handled = true;
			break;
		case R.id.refresh:
    		// The scroll position is saved first so it can be restored when the expanded playlist
    		// refreshes the list.
    		savePlaybackState();
			expandPlaylist();
			
			Analytics.sendEvent("Audio", "Refresh",
					"Audio63467");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);

			handled = true;
			break;
		case R.id.share: 
			startActivity(buildShareIntent());
			handled = true;
        	break;
		case R.id.shuffle_mode_on:
			// Shuffle items leave handled false, so they also reach ActionBarHelper and the
			// superclass.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
            if(playlist != null) {
    			setRepeatMode(RepeatMode.OFF, null);
    			handled = true;
            }
			break;
		case R.id.repeat_mode_single:
            if(playlist != null) {
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    			handled = true;
            }
			break;
		case R.id.repeat_mode_all:
            if(playlist != null) {
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			handled = true;
            }
			break;
		case R.id.goto_current_track:
	        if(playlist != null) {
				AudioService audioService = this.audioService;
				// Scrolls to the service's current index less itemOffset; in every other case a
				// no-current-track toast is shown.
				if(isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - itemOffset);
					handled = true;
					break;
				}
			}
        	Toast.makeText(Audio63467.this,
    				R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		if(!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();

		savePlaybackState();

    	// Reset this field since retaining instance may be set true 
    	// after onPause is called
    	retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// For track info, each field's heading, divider line and text are hidden when the value is
		// empty and shown otherwise. A present description also posts ScrollTextRunnable to the
		// scroll view.
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackTitle == null || trackTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleText.setText(trackTitle);
					}
				}
					
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackArtist == null || trackArtist.length() <= 0) {
					if(headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				else {
					if(headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum == null || trackAlbum.length() <= 0) {
					if(headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				else {
					if(headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);

				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear == null || trackYear.length() <= 0) {
					if(headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}	
				}
				else {
					if(headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast == null || trackShoutcast.length() <= 0) {
					if(headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}	
				}
				else {
					if(headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription == null || trackDescription.length() <= 0) {
					if(headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				else {
					if(headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null) {
							scroll.post(new ScrollTextRunnable(this, scroll));
						}
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem audioItem = trackInfoItem;
			if(audioItem != null) {
				if(audioItem.getType().isLiveStream()) {
					trackInfoItem = audioItem;
					TrackInfoShowCallback callback = new TrackInfoShowCallback(this, audioItem);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
					infoTask = remoteTask;
					remoteTask.execute(audioItem.getUri());
				}
				else {
					trackInfoItem = audioItem;
					MetadataTrackInfoCallback callback = new MetadataTrackInfoCallback(this, audioItem);
		        	if(audioItem.isAsset()) {
		        		MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(callback);
		        		infoTask = retrieverTask;
		        		try {
		        			String fromUri = audioItem.getUri();
		        			String assetDirectory = playlist != null ? playlist.getFolder() : null;
		        			if(assetDirectory != null && !"".equals(assetDirectory)) {
		        				// Folder "audio" and URI "a.mp3" give "audio/a.mp3"; an empty
		        				// folder leaves the URI as it is.
		        				fromUri = assetDirectory + "/" + fromUri;
		        			}
							AssetFileDescriptor audioFd = getAssets().openFd(fromUri);
			        		retrieverTask.execute(audioFd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new ErrorTrackInfoRunnable2(this, audioItem)); 
							}
						}
		        	}
		        	else {
		        		MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
		        		infoTask = metadataTask;
		        		metadataTask.execute(audioItem.getUri());
		        	}
				}
			}
			else {
				// Without a pending item, an error runnable is posted and an analytics event is
				// recorded.
				if(handler != null) {
					handler.post(new UnableToGetInfoRunnable9(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if(id == DIALOG_ERROR) {
			DialogFactory.prepare(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the stored modes; OFF is the repeat item used when
		// no case matches.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null) { 
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if(shuffleMenu != null) {
				PlayOrder playOrder = getPlaylistMode();
	        	MenuItem modeMenuItem = shuffleMenu.findItem(playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
	        		R.id.shuffle_mode_on);
	            if(modeMenuItem != null) {
	                modeMenuItem.setChecked(true);
	            }
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) { 
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if(repeatMenu != null) {
				int repeatMenuId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
	            switch(repeatMode) {
				case OFF:
		    		repeatMenuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
		    		repeatMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
		    		repeatMenuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

	        	MenuItem repeatModeMenuItem = repeatMenu.findItem(repeatMenuId);
	            if(repeatModeMenuItem != null) {
	            	repeatModeMenuItem.setChecked(true);
	            }
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    // Applied in onResume and then dropped, so the list state is restored only once.
	    listState = savedInstanceState.getParcelable(KEY_LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
        
        if(listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause resets this flag, so it is true only between this call and the next pause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    
	    listState = getListView().onSaveInstanceState();
	    savedInstanceState.putParcelable(KEY_LIST_STATE, listState);
	    
	    if(trackInfoItem != null) {
	    	savedInstanceState.putParcelable(KEY_AUDIO_ITEM, trackInfoItem);
	    }
    	savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

	    // The info dialog's scroll offset is written only while the dialog is showing.
	    if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
	    }
	    savedInstanceState.putString(KEY_TITLE, trackTitle);
	    savedInstanceState.putString(KEY_ALBUM, trackAlbum);
	    savedInstanceState.putString(KEY_ARTIST, trackArtist);
	    savedInstanceState.putString(KEY_YEAR, trackYear);
	    savedInstanceState.putString(KEY_SHOUTCAST, trackShoutcast);
	    savedInstanceState.putString(KEY_DESCRIPTION, trackDescription);
	    
	    savedInstanceState.putBoolean(KEY_SHOW_REFRESH_INDICATOR, startProgressWhenReady);
	    savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
	    savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
	    savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds with a START intent unless a binding is done or in progress, registers each of the
	 * three receivers once, and refreshes the seek bar from the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

	   	// Binds to this service to use Player
		if(!serviceBound && !serviceBinding) {
	   		serviceBinding = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
	    	bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Audio63467$AudioServiceReceiver(this);
	        if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
	        }
		}		
		
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Audio63467$SetRingtoneReceiver(this);
	        if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
	        }
		}
				
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Audio63467$PlaylistManagerReceiver(this);
	        if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
	        }
		}
		
		updateSeekBar();
		
		Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if(playlistExpandable && !Audio63467_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbinds even while a bind is still pending, and clears both flags so onStart binds
		// again.
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping the cached views makes setTrackTitle and updateSeekBar look them up again after
		// the next start.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshIndicator();
		
		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
