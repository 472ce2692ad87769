/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it start intents. The playlist is either
 * built at once from resource arrays or, when it is expandable, requested from
 * Audio63639_PlaylistManager. That service's broadcasts reach PlaylistManagerReceiver, which
 * installs the list and calls syncServicePlaylist and updateList. Shuffle and repeat choices live
 * in shared preferences and are copied into both the local playlist and the service's playlist.
 * onStart binds the service and registers three receivers, and onStop undoes both and saves an
 * expandable playlist.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Implements OnClickListener so that one onClick handles play, pause, previous, next and both
 * indicator boxes; onCreate registers this activity on each of those views.
 */
public class Audio63639 extends SherlockListActivity implements View.OnClickListener {
	private static boolean firstRun = true; 
	/**
	 * These allow flags, together with ringtoneAllowed below, decide which context-menu items
	 * onCreateContextMenu adds and whether onContextItemSelected acts on groups 1 to 4. With these
	 * initial values only Share is offered.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Set just before bindService so that onStart does not bind a second time while a connection
	 * is still pending. onStop unbinds when either this flag or serviceConnected is set, then
	 * clears both.
	 */
	private boolean bindRequested = false;
	
	/** The view used to display track info */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it,
	 * onCreate restores it, and the dialog's OK and cancel handlers reset it to 0.
	 */
	int scrollY;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved across recreation and compared with the no_track string by AudioServiceReceiver.
	 */
	String statusText;
	
	/**
	 * Static, so one helper is shared by every instance of this screen; onCreate uses it once to
	 * choose home-as-up for the action bar.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate asks ActionBarHelper for it only in
	 * that case.
	 */
	int themeId = -1;
	
	/**
	 * The list this screen shows. It can be null until onCreate builds it or
	 * PlaylistManagerReceiver installs a loaded one, so most methods check it first.
	 */
	Playlist playlist;
	
	/**
	 * Posted on the seek bar with a 1000 ms delay by updateSeekBar whenever the service reports it
	 * is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnableB(this);

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item. refreshPending
	 * records a request to show progress made before that item existed, so it can be applied once
	 * the menu is built.
	 */
	private boolean needRefreshAction;
	private boolean refreshPending;
	private MenuItem refreshItem;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager instead of being built directly.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneAllowed = false;
	private AudioCacheRefreshTask pendingLoadTask;
	/**
	 * Added to a list position to get a playlist index, and subtracted for the reverse. Nothing in
	 * this class assigns it, so it stays 0 and positions equal indices.
	 */
	private int listOffset;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * A single Toast reused by showToast, so that quick repeated toggles replace the text of one
	 * toast instead of creating a new one each time.
	 */
	private Toast toast = null;
	boolean showingTrackInfo;
	boolean cacheBound;
	/**
	 * Set true by onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True only on a fresh create, when no saved state exists. updateList consumes it once both
	 * the playlist and the service are present, deciding whether to autoplay the first track.
	 */
	boolean needsInitialSync;
	/**
	 * Track-info values shown by dialog 2. They are saved to and restored from the instance
	 * bundle, so the dialog can be refilled after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched for dialog 3. It is saved in the bundle under
	 * GettingTrackInfo, so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Created with the constructing thread's looper and used to post the track-info error tasks
	 * instead of running them inside onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	PlaylistLoader playlistLoader;
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	/**
	 * Started when the player is paused and stopped in the Preparing, Stopped and Playing states
	 * by AudioServiceReceiver.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnableB2(this));
	/**
	 * ListView scroll state. It is written in onSaveInstanceState, read back in
	 * onRestoreInstanceState, and applied and then cleared in onResume.
	 */
	private Parcelable listState;
	private ImageView backgroundImage;

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	
	private ServiceConnection playerConnection = new PlayerServiceConnectionB(this);
	
	private ServiceConnection cacheConnection = new CacheServiceConnectionB2(this);

	private TextView trackTitleView;

	private ImageButton pauseButton;
	private ImageButton playButton;
	boolean serviceConnected = false;
	AudioService audioService;
	AudioCacheService audioCacheService;

	boolean blinkHidden = false;

	/**
	 * Builds the sharing text as title, then a bracketed list of album, artist and year, where
	 * empty parts are dropped and the rest are joined with ", ". For example, title "Song", album
	 * "A", no artist and year "1999" gives "Song (A, 1999)". When the item asks for its URI to be
	 * shared, the URI is appended after a space. When the title is empty, the URI alone is used. A
	 * null item formats an empty description. Every result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String trackDescription = "";

		if (audioItem != null) {
			trackDescription = audioItem.getTitle(); 
			
			if (trackDescription != null && trackDescription.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
					
				// The brackets are added only when at least one of album, artist and year is
				// non-empty, so a bare title stays plain.
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription += " (";
					
					if (hasAlbum) {
						trackDescription += album;
						
						if (hasArtist) {
							trackDescription += ", " + artist;
						}
						
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackDescription += artist;
							
							if (hasYear) {
								trackDescription += ", " + year;
							}
						} else {
							if (hasYear) {
								trackDescription += year;
							}
						}
					}
					
					trackDescription += ")";
				}
				
				if (audioItem.shouldShareUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					
					trackDescription += audioItem.getUri();
				}
			} else {
				trackDescription = audioItem.getUri();
				
				if (trackDescription != null && trackDescription.length() > 0) {
					trackDescription = audioItem.getUri();
				} else {
					trackDescription = "";
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}
	
	/**
	 * Checks its conditions in order: external storage mounted, a playlist, a valid index, an item
	 * that is not a live stream, and telephony when the type is the ringtone type. Each failing
	 * check shows its own toast. On success, SetRingtoneService gets the item, the playlist folder
	 * and the type; its outcome comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneOfType(int position, int type) {
		String externalStorageState;
		
		externalStorageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem selectedItem;
				
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				} else {
					selectedItem = null;
				}
				
				if (selectedItem != null) {
					if (selectedItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent serviceIntent;
						
						serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The first call creates the adapter; later calls hand the current playlist to the existing
	 * adapter. Both paths then restore the scroll position that saveListPosition stored in the
	 * activity preferences, and run the one-time initial sync with the service. A null ListView
	 * makes the whole call a no-op.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63639));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				// Both default to 0, so a first launch with nothing stored starts at the top of
				// the list.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
			
				getListView().setSelectionFromTop(index, top);
			}
			
			if (needsInitialSync && playlist != null && audioService != null) {
				boolean usingSameList;
				
				usingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Autoplay happens when the service is idle and currently holds a different list.
				if (audioService.isIdle() && !usingSameList) {
					// Initially play the first track
					playTrackAt(0);
				}
				
				// Cleared whether or not autoplay happened, so later calls, such as after a load
				// or expansion, never start playback on their own.
				needsInitialSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE, including one added to PlayOrder later, shows the "off" icon.
	 */
	private void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView image;
		
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (image != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist, then to the service's playlist, updates the
	 * indicator, persists the mode and shows the optional toast.
	 */
	private void setPlaylistMode(PlayOrder mode, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			
			if (mode == PlayOrder.SHUFFLE) {
				// The service list is reshuffled only when there is no local list or when
				// hasSameOrder reports that the two orders differ after the local shuffle above.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences preferences;

		// Stored under PLAYLIST_MODE in a named preferences file, which getPlaylistMode reads, so
		// the choice survives restarts; commit writes synchronously.
		preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor;
			
			editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null here, so choosing shuffle from the options menu changes the mode
		// without a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView image;
		
		image = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (image != null) {
			switch (repeatMode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service first, then to the local playlist. It then updates the icon
	 * and saves the mode under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences preferences;

		preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor;
			
			editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Null or empty messages are ignored. Otherwise the one cached Toast has its text replaced and
	 * is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Play and pause are shown as alternatives: exactly one is visible whenever both views exist.
	 * Pause shows only when the player is playing and holds this screen's playlist. For example,
	 * if the service is playing another screen's list, this screen still shows play.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean thisPlaylistPlaying;
		
		thisPlaylistPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (thisPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (thisPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Moves the local cursor to the index, hands the playlist to the service with auto-resume off,
	 * and asks the service to play that track through a start intent carrying TRACK_INDEX. If the
	 * service is not connected yet, the same intent is also used to bind.
	 */
	void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem clickedItem = (AudioItem)getListAdapter().getItem(index); 
		
		if (clickedItem != null && audioService != null) {
			Intent playerIntent;

			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
			startService(playerIntent);
			// Clearing the cached view makes the next updateSeekBar call set the title from
			// getNowPlayingText, because updateSeekBar sets the title only when this field is
			// null.
			trackTitleView = null;
			
			if (!serviceConnected) {
				bindRequested = true;
				bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				// When already connected, the seek bar is refreshed at once. Otherwise the refresh
				// waits for the binding that was just requested.
				updateSeekBar();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException; the callers here pass only the three RingtoneManager constants.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		
		switch (type) {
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
			{
				IllegalArgumentException e;
				
				e = new IllegalArgumentException("Invalid type: " + type);
				
				throw e;
			}
		}
		
		return name;
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text survives even when the controls
	 * layout is missing.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist with the stored shuffle and repeat modes but without tracks, and passes it
	 * to the manager through its static setCurrentPlaylist. It then sends the EXPAND request with
	 * the four resource array ids and the JSON file name, and shows refresh progress. The result
	 * arrives as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, which hides
	 * the progress.
	 */
	final void expandPlaylist() {
		Intent managerIntent;

		managerIntent = new Intent("com.dorvitor.english.Audio63639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63639_PlaylistManager.class);
		
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// This local shadows the playlist field. The field is replaced only when the receiver
		// later installs the expanded list.
		Playlist playlist = builder.setId("Audio63639/playlist_470565_492409_63639").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		
		if (playlist != null) {
			Audio63639_PlaylistManager.setCurrentPlaylist(playlist);
			
			managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63639_track_files);
			managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63639_track_titles);
			managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63639_track_descriptions);
			managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63639_track_types);
			managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63639_playlist.json");
			// Asks the manager to save after expanding, which is why the EXPANDED branch of
			// PlaylistManagerReceiver does not call savePlaylist itself.
			managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(managerIntent);

			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// When the builder returns nothing, the list is redrawn from the existing field so the
			// screen stays usable.
			updateList(getListView());
		}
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
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId; 
			
			viewId = view.getId();
			
			// Play resumes at the local current index, or index 0 without a playlist. Unlike
			// playTrackAt, it neither turns auto-resume off nor binds, so it acts only when the
			// service is already connected.
			if (viewId == R.id.play) {
				if (audioService != null) {
					Intent playIntent;

					audioService.setPlaylist(playlist);
					audioService.refresh();
					playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					// Track button press
					Analytics.sendEvent("Audio", "Play", "Audio63639");
				}
			} else if (viewId == R.id.pause) {
				Intent pauseIntent;
				
				if (audioService != null) {
					pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				Intent stopIntent;
				
				if (audioService != null) {
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this list, the service changes the track. Otherwise only
				// the local cursor moves and the rows are redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					// The player holds this playlist; let it go back 
					Intent prevIntent;
	
					prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					// Go back to the prev track in the current list 
					if (playlist != null) {
						playlist.previous();
					
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// The player holds this playlist; let it skip ahead 
					Intent nextIntent;
	
					nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					// Go to the next track in the current list 
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
					
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				PlayOrder playlistMode;
				
				playlistMode = getPlaylistMode();
				
				// Anything other than SEQUENTIAL switches back to SEQUENTIAL, so the box toggles
				// between exactly two states.
				if (playlistMode == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode currentMode;
				
				currentMode = getRepeatMode();
	
				// Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
				// to OFF.
				switch (currentMode) {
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
	 * The menu item's id is the row's list position and its group id picks the action;
	 * onCreateContextMenu adds groups 1 to 4 and 6. Group 6 stores the item and shows dialog 3,
	 * whose onPrepareDialog starts the metadata fetch. Groups 11 to 19 are handled as well,
	 * covering download, cancel, play, pause, stop, rewind and delete.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled;
		int itemPosition;
		
		itemPosition = menuItem.getItemId();
		
		// An id of -1 carries no row position, so it is passed to the superclass.
		if (itemPosition != -1) {
			int index;
			
			index = listOffset + itemPosition;
			handled = true;
			
			switch (menuItem.getGroupId()) {
			case 1:
				// Each ringtone group checks its allow flag again before acting, not only when the
				// menu is built.
				if (ringtoneAllowed) {
					setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationAllowed) {
					setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmAllowed) {
					setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				{
					Intent shareIntent;
					
					shareIntent = null;
					
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem selectedItem;
							
							selectedItem = playlist.getItem(index);
							
							if (selectedItem != null) {
								String trackDescription;
								
								trackDescription = describeItem(selectedItem);
								
								// Falls back to a listening_to text built from the action bar
								// title when the description is empty.
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								}
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item;
	
					item = playlist.getItem(index);
				
					if (item != null) {
						item.getType().isLiveStream();
						pendingInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:
				{
					if (playlist != null) {
						AudioItem item;
		
						item = playlist.getItem(index);
	
						// Downloads apply only to cacheable items that are not live streams. When
						// the cache service is bound it is called directly; otherwise a DOWNLOAD
						// intent starts it. Group 11 asks for autoplay and group 12 does not,
						// matching both the third argument and the AUTOPLAY extra.
						if (item != null && item.isCacheable()) {
							if (!item.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.getUri(), false, true);
								} else {
									Intent serviceIntent;
									
									serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", item.getUri());
									serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}

								// Track the download
								Analytics.sendEvent("Audio", "Play", "Audio63639");
							}
						}
					}
				}
				break;
			case 12:
				{
					if (playlist != null) {
						AudioItem item;
		
						item = playlist.getItem(index);
	
						if (item != null && item.isCacheable()) {
							if (!item.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.getUri(), false, false);
								} else {
									Intent serviceIntent;
									
									serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", item.getUri());
									serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
				}
				break;
			case 13:
				{
					// Cancelling needs the bound cache service; without it the choice does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem item;
		
						item = playlist.getItem(index);
						
						if (item != null) {
							audioCacheService.cancelDownload(item.getUri());
						}
					}
				}
				break;
			case 14:
				playTrackAt(index);

				// Track button press
				Analytics.sendEvent("Audio", "Play", "Audio63639");
				break;
			case 15:
				playTrackAt(index);

				// Track button press
				Analytics.sendEvent("Audio", "Play", "Audio63639");
				break;
			case 16:
				// Pause and stop act only when the service holds this list and the chosen row is
				// its current track, so choosing them on another row changes nothing.
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								Intent pauseIntent;
	
								audioService.refresh();
								audioService.setAutoResume(false);
								pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								Intent stopIntent;
	
								audioService.refresh();
								audioService.setAutoResume(false);
								stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
				}
				break;
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean audioWasStopped;
						
						audioWasStopped = false;
						
						// Rewind: the current track of the service's list is also sought to 0 on
						// the player. Any other row only has its stored cache position reset. Rows
						// are redrawn only when one of these resets happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.refresh();
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								
								if (audioCacheService != null) {
									audioCacheService.setPosition(playlist.getItemUri(index), 0);
								}
	
								audioWasStopped = true;
							} else if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(index), 0);
								audioWasStopped = true;
							}
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
							audioWasStopped = true;
						}
						
						if (audioWasStopped) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item;

					item = playlist.getItem(index);

					if (item != null) {
						if (audioCacheService != null) {
							// Deletes through the bound cache service if present; otherwise a
							// DELETE intent starts that service with the item's URI.
							audioCacheService.deleteCachedFile(item.getUri());
						} else {
							Intent serviceIntent;

							serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", item.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	/**
	 * Sets up the layout and controls, the theme and action bar, and the context menu, then
	 * restores saved dialog and refresh state. After that it either builds the playlist or asks
	 * the playlist manager to load it. The receivers and the service binding are set up later in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewStub stub;
		
		setContentView(R.layout.audio_list);

		stub = (ViewStub)findViewById(R.id.music_controls);
		
		// The transport controls come from a ViewStub. If inflation yields no view, the stub is
		// hidden and the later button lookups simply find nothing.
		if (stub != null) {
			View container;
			
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id.
			stub.setInflatedId(View.NO_ID);
			container = stub.inflate();
	
			if (container == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle;
				
				trackTitle = (TextView)container.findViewById(R.id.track_title);
				
				if (trackTitle != null) {
					try {
						// If ColorParser rejects the colour, the exception is ignored and the
						// title keeps its layout colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play); 
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button;
		
		button = (ImageButton)findViewById(R.id.prev);
		
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		
		if (button != null) {
			button.setOnClickListener(this);
		}

		View shuffleIndicator;
		
		shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		View repeatIndicator;
		
		repeatIndicator = findViewById(R.id.indicator_repeat_box);
		
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		Analytics.initTrackers(this);

		// A themeId that is already set is kept, so the theme is resolved at most once per
		// instance.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar;

		actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

        final ListView listView;
		
		listView = getListView();

        // Lets a long press on a row open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63639_background_image);
		}

		boolean showingOrGettingInfo;

		// Restores what onSaveInstanceState wrote. showingOrGettingInfo is true when a fetch was
		// under way or the info dialog was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingOrGettingInfo = pendingInfoItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) {
				// Restoring statusText through setTrackTitle puts the last title back into the
				// controls after a rotation.
				setTrackTitle(statusText);
			}
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingOrGettingInfo = false;
		}

		// Only a fresh launch may autoplay; a recreated activity keeps whatever the service is
		// doing.
		needsInitialSync = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is requested with a LOAD intent and a
		// non-expandable one is built at once and shown. When the manager is already busy, as when
		// the activity is recreated during a load, no new request is sent and the result arrives
		// later as a broadcast.
		if (!Audio63639_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine whether this playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63639_track_types, R.array.Audio63639_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				
				long maxAge;
				
				if (showingTrackInfo || showingOrGettingInfo) {
					maxAge = 0;
				} else {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is replaced by 0 when the
					// info dialog was open or being filled, and passed as MAX_AGE_MILLISECS.
					maxAge = 24 * 60 * 60 * 1000;
				}
				
				Intent managerIntent;
				
				managerIntent = new Intent("com.dorvitor.english.Audio63639.PlaylistManager.action.LOAD", null, this, Audio63639_PlaylistManager.class);
				managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63639_playlist.json");
				managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(managerIntent);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setId("Audio63639/playlist_470565_492409_63639").setTracks(this, R.array.Audio63639_track_files, R.array.Audio63639_track_titles, R.array.Audio63639_track_descriptions, R.array.Audio63639_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

				updateList(listView);
			}
		} else {
			if (savedInstanceState == null) {
				// Recomputed only on a fresh create; a recreated activity keeps the values read
				// from the bundle above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio63639_track_types, R.array.Audio63639_track_files); 
			}
			
			if (Audio63639_PlaylistManager.isExpanding(this)) {
				// Shows the spinner again for an expansion that outlived the previous instance;
				// refreshPending holds the request if the menu is not built yet.
				showRefreshProgress();
			}
		}

		// Set stream audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		
		Display display;
		
		display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Adds only the items the flags allow; the ringtone item also needs hasTelephony(). For an
	 * index outside the playlist, no item is added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item;

			item = playlist.getItem(index);
			 
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				// The position, not the playlist index, is the item id; onContextItemSelected adds
				// listOffset back.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationAllowed) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory, dialog 3 is the spinner shown while metadata is fetched,
	 * and dialog 2 shows the result. Cancelling dialog 3 cancels the task, and if an item was
	 * pending it opens dialog 2 instead.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 3:
            {
				ProgressDialog progressDialog;
		        
		        progressDialog = new ProgressDialog(this);
		        dialog = progressDialog;
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
		        		if (pendingInfoTask != null) {
		        			pendingInfoTask.cancel(true);
		        			pendingInfoTask = null;
		        		}
		
		        		if (pendingInfoItem != null) {
		        			pendingInfoItem = null;
		        			
		                	// Show the track info that we were already showing
		                	showDialog(2);
		        		}
					}
		        });
            }
			break;
		case 2:
	        {
				AlertDialog.Builder builder;
				
				// trackInfoView is replaced each time dialog 2 is created; onPrepareDialog and
				// onSaveInstanceState read the current one.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	            		showingTrackInfo = false;
	            		pendingInfoItem = null;
	            		// OK only dismisses, so the built dialog stays cached. Cancel calls
	            		// removeDialog, so the next showDialog(2) creates it again with a fresh
	            		// view.
	            		dialog.dismiss();
	            		scrollY = 0;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
	            		showingTrackInfo = false;
	            		pendingInfoItem = null;
	            		scrollY = 0;
	            		removeDialog(2);
					}
				});
				
				dialog = builder.create();
	        }
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
        return dialog;
	}
	
    /**
     * The share provider receives the intent that createShareIntent returns when the menu is
     * created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem item;
            ShareActionProvider actionProvider;

            item = menu.findItem(R.id.share);

            if (item != null) {
	            actionProvider = (ShareActionProvider)item.getActionProvider();
	            
	            if (actionProvider != null) {
		            actionProvider.setShareHistoryFileName("share_history.xml");
		            actionProvider.setShareIntent(createShareIntent());
	            }
            }
        } else {
        	menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed (refreshPending) is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (refreshPending) {
            	showRefreshProgress();
            }
        } else {
            refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
    }

    /**
     * The service's now-playing text is used when the service is prepared and the text is neither
     * empty nor the no_track placeholder, with the item's URI added when it asks to be shared.
     * Otherwise the local current item is described. When nothing is found, it falls back to a
     * listening_to text with the action bar title.
     */
    private Intent createShareIntent() {
    	Intent shareIntent;
    	String trackDescription;
    	
    	trackDescription = "";

    	if (audioService != null && audioService.isPrepared()) {
    		String trackTitle;
    		
    		trackTitle = audioService.getNowPlayingText();
    		
    		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
    			trackDescription = getString(R.string.listening_to, trackTitle);
    		}
    		
    		AudioItem currentItem;
    		
    		currentItem = audioService.getCurrentItem();
    		
			if (currentItem != null && currentItem.shouldShareUri()) {
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				
				trackDescription += currentItem.getUri();
			}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		trackDescription = describeItem(playlist.getCurrentItem());
    	}

    	if (trackDescription.length() == 0) {
			trackDescription = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);

		return shareIntent;
	}
    
	/**
	 * With the menu item present, the spinner replaces its icon. Without it, the request is
	 * remembered in refreshPending; onCreateOptionsMenu applies it and onSaveInstanceState carries
	 * it across rotation.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears refreshPending even when there is no menu item, so a finished expansion cannot leave
	 * a spinner to appear later.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		refreshPending = false;
	}
	
	/**
	 * Looks the seek bar up again on each call, because onStop clears the field. The bar is
	 * enabled only when the service holds this list, and is filled only when the player is
	 * prepared. A position or duration of -1 shows "0:00". A progress update is scheduled after
	 * 1000 ms while playing, and the seek listener and play/pause buttons are refreshed each time.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
		        	seekBar.setMax(audioService.getDuration());

		        	// The title is set from the service only when the view is not cached, which
		        	// happens after onStop or playTrackAt cleared it.
		        	if (trackTitleView == null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	
		        	int currentProgress;
		        	
		        	currentProgress = audioService.getPosition();
		        	
		        	if (currentProgress != -1) {
		        		seekBar.setProgress(currentProgress);
		        		setCurrentTimeText(TimeFormatter.format(currentProgress));
		        	} else {
		        		seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
					}
		        	
		        	updateTotals:
		        	{
		        		int duration;
		        		
		        		duration = audioService.getDuration();
		        		
		        		if (duration != -1) {
		        			setTotalTimeText(TimeFormatter.format(duration));
		        		} else {
		        			setTotalTimeText("0:00");
		        		}
		        	}
		        	
		        	if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressRunnable, 1000);
		        	}
		        } else {
		        	seekBar.setProgress(0);
		        }
				
				seekBar.setOnSeekBarChangeListener(new AudioSeekListener(this));
				
	        	updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
	 * intent, so the manager writes this screen's current list to the JSON file.
	 */
	final void savePlaylist() {
		Intent managerIntent;

		managerIntent = new Intent("com.dorvitor.english.Audio63639.PlaylistManager.action.SAVE", null, this, Audio63639_PlaylistManager.class);
		managerIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63639_playlist.json");
		Audio63639_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the time blinker and cancels any metadata fetch. It drops the service reference
		// and clears the background image's drawables so the view no longer holds them.
		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		timeBlinker.stop();

		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		
		pendingInfoItem = null;

		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the tapped row. A negative index, possible only with a negative listOffset, is
	 * skipped, and the click always reaches the superclass.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int index;
		
		index = listOffset + position;
		
		if (index >= 0) {
			playTrackAt(index);

			// Track button press
			Analytics.sendEvent("Audio", "Play", "Audio63639");
		}
		
		super.onListItemClick(list, view, position, id);
	}

    /**
     * Items handled here return true. The rest, including the two shuffle items that leave handled
     * false, go to ActionBarHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
    	
    	handled = false;
    	
        switch (item.getItemId()) {
        case R.id.stop:
        	{
        		if (audioService != null) {
        			Intent stopIntent;
        			
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
        		}
        		
        		handled = true;
        	}
        	break;
        case R.id.refresh:
        	// The scroll position is saved first, so updateList can restore it once the expanded
        	// list arrives.
        	saveListPosition();
    		expandPlaylist();

    		// Track button press
    		Analytics.sendEvent("Audio", "Refresh", "Audio63639");
    		Analytics.trackSecondaryEvent("Audio", "Refresh", null);
    		handled = true;
        	break;
        case R.id.share:
        {
        	Intent shareIntent;
    	
        	shareIntent = createShareIntent();
    		startActivity(shareIntent);
    		handled = true;
        }
    	break;
    	case R.id.shuffle_mode_on:
        	setPlaylistMode(PlayOrder.SHUFFLE, null);
    		break;
    	case R.id.shuffle_mode_off:
       		setPlaylistMode(PlayOrder.SEQUENTIAL, null);
    		break;
    	case R.id.repeat_mode_off:
    		// Repeat choices need a playlist; without one they are treated as unhandled and passed
    		// on.
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
    	case R.id.goto_current_track:
    		// isPlayingThisPlaylist is checked first, which ensures audioService is non-null
    		// before its playlist is read. The service index is turned back into a list position
    		// by subtracting listOffset.
    		if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
    			getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
    		} else {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		}
			handled = true;
    		break;

    	}

        return handled ? true : ActionBarHelper.handleMenuItem(this, item) ? true : super.onOptionsItemSelected(item);
    }

	@Override
    protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Saving on each pause means the list reopens at the same place on the next updateList.
		saveListPosition();
		retainingConfig = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		default:
			break;
		// Fills each of the five info sections from the saved fields. An empty or null value hides
		// that section's heading, line and text together.
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
	            TextView titleText;
	            
	            titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	            
	            if (titleText != null) {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                	titleText.setText(trackInfoTitle);
	                } else {
	                	titleText.setText(getString(R.string.track_has_no_title));
	                }
	            }

	        	View artistHeading;	            
	        	View artistLine;
	        	TextView artistText;

	        	artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        	artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	        	
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (artistText != null) {
	        			artistText.setText(trackInfoArtist);
	        			artistText.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.GONE);
	        		}
	        		
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.GONE);
	        		}
	        		
	        		if (artistText != null) {
	        			artistText.setVisibility(View.GONE);
	        		}
	        	}

	        	View albumHeading;	            
	        	View albumLine;
	        	TextView albumText;

	        	albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        	albumLine = trackInfoView.findViewById(R.id.album_line);
	        	albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (albumLine != null) {
	        			albumLine.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (albumText != null) {
	        			albumText.setText(trackInfoAlbum);
	        			albumText.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.GONE);
	        		}
	        		
	        		if (albumLine != null) {
	        			albumLine.setVisibility(View.GONE);
	        		}
	        		
	        		if (albumText != null) {
	        			albumText.setVisibility(View.GONE);
	        		}
	        	}

	        	View yearHeading;	            
	        	View yearLine;
	        	TextView yearText;

	        	yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        	yearLine = trackInfoView.findViewById(R.id.year_line);
	        	yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (yearLine != null) {
	        			yearLine.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (yearText != null) {
	        			yearText.setText(trackInfoYear);
	        			yearText.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.GONE);
	        		}
	        		
	        		if (yearLine != null) {
	        			yearLine.setVisibility(View.GONE);
	        		}
	        		
	        		if (yearText != null) {
	        			yearText.setVisibility(View.GONE);
	        		}
	        	}

	        	View shoutcastHeading;	            
	        	View shoutcastLine;
	        	TextView shoutcastText;

	        	shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        	
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (shoutcastText != null) {
	        			shoutcastText.setText(trackInfoShoutcast);
	        			shoutcastText.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.GONE);
	        		}
	        		
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.GONE);
	        		}
	        		
	        		if (shoutcastText != null) {
	        			shoutcastText.setVisibility(View.GONE);
	        		}
	        	}

	        	View descriptionHeading;	            
	        	View descriptionLine;
	        	TextView descriptionText;

	        	descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	        	descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	        	
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.VISIBLE);
	        		}
	        		
	        		if (descriptionText != null) {
	        			descriptionText.setText(trackInfoDescription);
	        			descriptionText.setVisibility(View.VISIBLE);
	        			
						ScrollView container;
						
						container = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (container != null) {
							// Posted to the ScrollView's queue, so it runs after this pass has set
							// the description rather than during it.
							container.post(new AudioScrollRunnable(this, container));
						}
	        		}
	        	} else {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.GONE);
	        		}
	        		
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.GONE);
	        		}
	        		
	        		if (descriptionText != null) {
	        			descriptionText.setVisibility(View.GONE);
	        		}
	        	}
	        	
			}
			break;
        case 3:
        	{
        		// Chooses a fetcher by item: a live stream is read remotely by URI, an asset is
        		// opened as a file descriptor, and anything else is loaded by URI. Each task
        		// reports to a listener bound to this activity and the item. Without a pending
        		// item, a failure task is posted and an analytics event records it.
        		if (pendingInfoItem != null) {
        			AudioItem item;

        			item = pendingInfoItem;
        			
        			if (item.getType().isLiveStream()) {
        				StreamMetadataListenerB listener;
        				RemoteTrackInfoTask remoteTask;

        				listener = new StreamMetadataListenerB(this, item); 
        				remoteTask = new RemoteTrackInfoTask(listener);
        				pendingInfoTask = remoteTask;
        				remoteTask.execute(item.getUri());
        			} else {
        				AudioTrackInfoListener listener;

        				listener = new AudioTrackInfoListener(this, item);

        				if (item.isAsset()) {
        					MetadataRetrieverTask retrieverTask;

        					retrieverTask = new MetadataRetrieverTask(listener);
        					pendingInfoTask = retrieverTask;
        					
        					String sourceUri;
        					
        					sourceUri = item.getUri();

    						try {
								AssetFileDescriptor descriptor;
    							String sourceFolder;

    							sourceFolder = (playlist != null) ? playlist.getFolder() : null;
        	        			
        	        			// Asset paths are joined with the playlist folder. For example,
        	        			// folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
        	        			// empty folder leaves the URI unchanged.
        	        			if (sourceFolder != null && !"".equals(sourceFolder)) {
        	        				sourceUri = sourceFolder + "/" + sourceUri;
        	        			}
        	        			
        						descriptor = getAssets().openFd(sourceUri);
        						retrieverTask.execute(descriptor);
        					} catch (IOException e) {
        						// If the asset cannot be opened, the pending task and item are
        						// cleared and an error task is posted instead of running the
        						// retriever.
        						e.printStackTrace();
        						pendingInfoTask = null;
        	        			pendingInfoItem = null;
        	        			
        	        			if (handler != null) {
        	        				handler.post(new AudioTrackInfoErrorTask(this, item));
        	        			}
        					}
        				} else {
        					MetadataLoadTask loadTask;

        					loadTask = new MetadataLoadTask(listener);
        					pendingInfoTask = loadTask;
        					loadTask.execute(item.getUri());
        				}
        			}
        		} else {
        			if (handler != null) {
        				handler.post(new AudioTrackInfoFailedTask(this));
        			}
        			
        			// No track info available
        			Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        		}
        	}
        	break;
        case 0:
        	DialogFactory.prepare(dialog);
        	break;
		}
	}

	/**
	 * Checks the submenu item that matches the stored shuffle and repeat modes each time the menu
	 * is about to be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu;
		
		shuffleMenu = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMenu != null) {
	        SubMenu shuffleSubmenu;
	        
	        shuffleSubmenu = shuffleMenu.getSubMenu();
	        
	        if (shuffleSubmenu != null) {
        		PlayOrder playlistMode;
        		MenuItem itemToCheck;
	        	
        		playlistMode = getPlaylistMode();

        		itemToCheck = shuffleSubmenu.findItem(playlistMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		
	        	if (itemToCheck != null) {
	        		itemToCheck.setChecked(true);
	        	}
	        }
		}

		MenuItem repeatMenu;
		
		repeatMenu = menu.findItem(R.id.repeat_mode);
		
		if (repeatMenu != null) {
	        SubMenu repeatSubmenu;
	        
	        repeatSubmenu = repeatMenu.getSubMenu();
	        
	        if (repeatSubmenu != null) {
        		RepeatMode repeatMode;
        		MenuItem itemToCheck;
        		int menuItemId;
	        	
        		repeatMode = getRepeatMode();
        		
        		switch (repeatMode) {
        		case ALL_TRACKS:
        			menuItemId = R.id.repeat_mode_all;
        			break;
        		case ONE_TRACK:
        			menuItemId = R.id.repeat_mode_single;
        			break;
        		case OFF:
        		default:
        			menuItemId = R.id.repeat_mode_off;
        			break;
        		}
        		
        		itemToCheck = repeatSubmenu.findItem(menuItemId);
        		
	        	if (itemToCheck != null) {
	        		itemToCheck.setChecked(true);
	        	}
	        }
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Applied and cleared once, so later resumes keep the user's current scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
    /**
     * Stores the list state, dialog state and refresh flags under the same keys that onCreate and
     * onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

        if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise the last stored scrollY is kept.
        if (showingTrackInfo && trackInfoView != null) {
        	View container;
        	
        	container = trackInfoView.findViewById(R.id.scrollview);
        	
        	if (container != null) {
        		scrollY = container.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", scrollY);
        	}
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Binds the player service unless a connection exists or is pending, and registers the three
	 * receivers, each once, since onStop sets them back to null. It then refreshes the seek bar
	 * for the current player state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !bindRequested) {
			Intent playerIntent;

			bindRequested = true;
			playerIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
	    	IntentFilter filter;
	    	
			// Covers every player broadcast that AudioServiceReceiver handles: state, now-playing
			// text, position, track change and error.
			filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
	    	IntentFilter filter;
	    	
			filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
	    	IntentFilter filter;
	    	
			filter = new IntentFilter("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
    	updateSeekBar();

		// Track screen view
		Analytics.trackScreen(this, "Audio");
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * unbinds the player, unregisters all three receivers and clears the cached title and seek-bar
	 * views so onStart finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio63639_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (pendingLoadTask != null) {
			pendingLoadTask.cancel(true);
			pendingLoadTask = null;
		}

		if (serviceConnected || bindRequested) {
			unbindService(playerConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;

    	hideRefreshProgress();

		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * True whenever the service holds a list that isSamePlaylist matches, whether it is playing,
	 * paused or stopped. Callers that care about playing combine it with isPlaying.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean playing;
		
		playing = false;
		
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playing = true;
			}
		}
		
		return playing;
	}

	/** Whether the cache service holds a downloaded file for the given uri. */
	final boolean isCachedLocally(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Defaults to true, so a missing TelephonyManager counts as having a phone; only
	 * PHONE_TYPE_NONE reports no telephony.
	 */
	private boolean hasTelephony() {
		boolean hasPhone;
		TelephonyManager telephonyManager;
		
		hasPhone = true;
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		
		return hasPhone;
	}

	/**
	 * Reads the stored mode name, which defaults to OFF; an unknown stored name makes valueOf
	 * throw. The playlist, the service and then OFF are used only when no preferences object is
	 * returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode;
		SharedPreferences preferences;

		repeatMode = null;
		preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode for the shuffle setting, with SEQUENTIAL as the stored default
	 * and the final fallback.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode;
		SharedPreferences preferences;

		playlistMode = null;
		preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			playlistMode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				playlistMode = audioService.getPlayOrder();
			} else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset from the top; for example, row 5 scrolled
	 * 12 px up stores 5 and -12, which setSelectionFromTop in updateList reproduces. With a
	 * playlist, the player state name and current index are also stored.
	 */
	private void saveListPosition() {
		SharedPreferences preferences;
		int index;
		int top;

		index = getListView().getFirstVisiblePosition();

		View v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
		preferences = getPreferences(MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor;
			
			editor = preferences.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
		
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the
	 * service's current track and state when it already plays that list.
	 */
	final void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioServicePlaylist;

			audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				AudioItem currentItem;
				int index;


				// When the service already holds the very object in the field, index matching is
				// skipped and only the player state is copied. A different object is synced only
				// if isSamePlaylist matches it to the loaded list.
				if (audioServicePlaylist != playlist) {
					if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					index = audioServicePlaylist.getCurrentIndex();

					// The service's index is trusted only if the loaded list's item at that index
					// is the one playing. Otherwise the loaded list is searched by item, then by
					// URI. -1 means no match, and no index is set.
					if (!loadedPlaylist.isValidIndex(index) || !AudioItem.isSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					// An index of -1 or one outside the list leaves the loaded list's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copying the service's state lets the loaded list report the same playing or
				// paused state as the service.
				loadedPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.refresh();
		}
	}

	final void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Members that this screen's service connections and progress runnable call.

	boolean updateState() {
		return false;
	}

	boolean isAutoResumeEnabled() {
		return false;
	}

	/** A paused player makes the current time blink. */
	void showPausedState() {
		timeBlinker.start();
	}
}
