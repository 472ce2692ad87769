/*
 * Activity that lists one fixed set of audio tracks and drives playback through a bound
 * AudioService, with an AudioCacheService for per-track downloads. onCreate either builds the
 * playlist straight from resource arrays or, for expandable tracks, asks
 * Audio63479_PlaylistManager to load a stored copy. The stored copy arrives as a broadcast, and
 * the playlist-manager receiver installs it and syncs it into the service. onStart binds the
 * service and registers three receivers, and onStop undoes both, so service broadcasts update this
 * screen only in between. Shuffle and repeat modes live in the shared preferences file
 * com.dorvitor.english.AudioActivity and are re-read from there wherever needed. List scroll and
 * track-info dialog state survive pauses and recreation.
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

public class Audio63479 extends SherlockListActivity implements View.OnClickListener {
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * File name handed to the playlist manager on load, expand and save, so all three work on the
	 * same stored copy.
	 */
	final private static String PLAYLIST_FILENAME = "Audio63479_playlist.json";
	/**
	 * Identity given to every playlist this activity builds, both in onCreate and in
	 * expandPlaylist.
	 */
	final private static String PLAYLIST_ID = "Audio63479/playlist_470565_492409_63479";
	
	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. It is sent as the load's maximum age, except
	 * while track info is being restored, when 0 is sent instead.
	 */
	final private static int MAX_CACHE_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	private static boolean sFlagEnabled = true;

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills it
	 * before every showing.
	 */
	final private static int DIALOG_EULA = 0;
	final private static int DIALOG_PROGRESS = 3;
	final private static int DIALOG_TRACK_INFO = 2;

	/**
	 * -1 means the theme is not yet resolved. onCreate asks ActionBarHelper for it only while the
	 * value is still -1.
	 */
	int themeIndex = -1; // set in onCreate()
	
	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so quick repeated toggles replace its text instead of each
	 * making a new toast.
	 */
	private Toast toast = null;

	/**
	 * onStart binds only when serviceBound and bindRequested are both false, and playTrack binds
	 * only when serviceBound is false; both set bindRequested. onStop unbinds when either flag is
	 * set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context-menu entries built in onCreateContextMenu and the matching
	 * actions in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring its share provider.
	 */
	private boolean showShareAction = true;
	
	/**
	 * True when the track arrays describe a playlist the manager can expand. It decides whether
	 * the playlist is loaded through the manager or built locally, whether onStop saves, and
	 * whether onRestart reports to LifecycleTracker. It survives recreation through instance
	 * state.
	 */
	private boolean playlistExpandable;
	
	boolean blinkHidden = false;
	/**
	 * True only on a fresh creation. refreshListAdapter clears it once a playlist and service are
	 * both present, so track 0 is started automatically at most once.
	 */
	boolean firstLoad;
	
	/**
	 * Replaced as a whole when the playlist manager reports a load or expansion. The service may
	 * hold this same object or a separate one with the same identity.
	 */
	Playlist playlist;
	/**
	 * Cleared in onDestroy. Every use in this class is guarded by a null check, either directly or
	 * through isServicePlayingPlaylist.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	
	/**
	 * List scroll state from onSaveInstanceState or onRestoreInstanceState. onResume applies it
	 * once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * The refresh menu item. It is null until the options menu exists, and stays null when the
	 * menu drops the refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the spinner was requested before refreshItem existed. onCreateOptionsMenu shows the
	 * spinner then, and the flag survives recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Added to list positions to get playlist indexes, and subtracted when going back. It is not
	 * assigned in this class, so it stays 0 and positions equal indexes.
	 */
	private int listOffset;
	
	private boolean configRetained;

	boolean cacheServiceBound;
	
	private View trackInfoView;
	PlaylistLoader playlistLoader;
	/**
	 * Track-info dialog state. showingTrackInfo, the text fields and trackInfoScrollY survive
	 * recreation. A restored showingTrackInfo or trackInfoItem makes onCreate load with maximum
	 * age 0.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info the progress dialog is fetching. It is set before
	 * showDialog(DIALOG_PROGRESS), and cleared when opening its asset fails and in onDestroy.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private CacheRefreshTask23 cacheRefreshTask;
	
	/**
	 * These views are looked up lazily and then cached. onStop clears seekBar and trackTitleView,
	 * so both are found again after a restart.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle. The receivers compare it with the no-track string,
	 * and it survives recreation.
	 */
	String statusText;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageView backgroundImage;

	private Audio63479$AudioServiceReceiver audioServiceReceiver;
	private Audio63479$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63479$PlaylistManagerReceiver playlistManagerReceiver;

	private int displayRotation = -1;

	/**
	 * Posts track-info error and failure runnables from onPrepareDialog to the thread that created
	 * the activity.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection19(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection50(this);
			
	/**
	 * Started when playback pauses and stopped by stopBlinking. It wraps the blink runnable.
	 */
	ProgressTicker2 progressTicker = new ProgressTicker2(new BlinkRunnable26(this));
	
	/**
	 * updateSeekBar posts this to run one second later while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable18(this);

	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses as
	 * far as each is present, then the URI when the item asks for it to be shared. An item with no
	 * title is described by its URI alone. For title Song, artist Band and year 1999 the name is
	 * "Song (Band, 1999)". A non-empty name is wrapped in the listening_to string. An empty one
	 * gives "", which callers replace with the theme title.
	 */
	private String describeItem(AudioItem item) {
	    String itemName = "";
	    if (item != null) {
	        String itemDescription = item.getTitle();
	        if (itemDescription != null && itemDescription.length() > 0) {
	            itemName = itemDescription;
	            String artist = item.getArtist();
	            String album = item.getAlbum();
	            String year = item.getYear();
	            boolean haveArtist = artist != null && artist.length() > 0;
	            boolean haveAlbum = album != null && album.length() > 0;
	            boolean haveYear = year != null && year.length() > 0;
	            if (haveArtist || haveAlbum || haveYear) {
	                itemName += " (";
	                if (haveArtist) {
	                    itemName += artist;
	                    if (haveAlbum) {
	                        itemName += ", " + album;
	                    }
	                    if (haveYear) {
	                        itemName += ", " + year;
	                    }
	                } else if (haveAlbum) {
	                    itemName += album;
	                    if (haveYear) {
	                        itemName += ", " + year;
	                    }
	                } else if (haveYear) {
	                    itemName += year;
	                }
	                itemName += ")";
	            }
	            if (item.shouldShareUri()) {
	                if (itemName.length() > 0) {
	                    itemName += " ";
	                }
	                itemName += item.getUri();
	            }
	        } else {
	            itemName = item.getUri();
                if (itemName == null || itemName.length() <= 0) {
                    itemName = "";
                } else {
                    itemName = item.getUri();
                }
	        }
	    }
	    return (itemName.length() == 0) ? "" : getString(R.string.listening_to, itemName);
	}

	/**
	 * Hands a track to SetRingtoneService after checks in this order: external storage mounted,
	 * playlist present, index valid, item not a live stream, and telephony present when a ringtone
	 * is asked for. Each failed check shows a toast instead. type must be a ringtone, notification
	 * or alarm type, because getTypeLabel throws for anything else.
	 */
	private void setItemAsSound(int itemNum, int type) {
		String cardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(cardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemNum)) {
                    item = playlist.getItem(itemNum);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
		    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist. It then
	 * restores the row and pixel offset that savePlaybackPosition stored in the activity's private
	 * preferences, or row 0 at offset 0 when none are stored. A null list view makes this do
	 * nothing.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63479));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// firstLoad stays true while the playlist or the service is still missing, so a later
			// call, such as one from a playlist-loaded broadcast, can still start playback.
			if (firstLoad) {
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Track 0 starts only when the service is idle and holds different tracks, so
					// coming back to a list that is already loaded does not restart it.
					if (audioService.isIdle() && !isCurrentPlaylist) {
						playTrack(0);
					}
					firstLoad = false;
				}
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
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
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * different objects. The activity's list is reshuffled whenever SHUFFLE is chosen. The
	 * service's list is reshuffled only when there is no activity playlist or hasSameOrder reports
	 * a difference. The mode is then stored under PLAYLIST_MODE, where getShuffleMode reads it,
	 * and the message, if any, is shown as a toast.
	 */
	private void setShuffleMode(PlayOrder playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playlistMode);
			if (playlistMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playlistMode);
			if (playlistMode == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the next getShuffleMode call already sees the
				// new value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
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
	 * Pushes the mode to the service and to the activity's playlist, updates the icon, and stores
	 * the mode under REPEAT_MODE, the key getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Null or empty messages are ignored. Otherwise the single cached toast is reused with the new
	 * text.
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
	 * The pause button shows only when playing is true and the service holds this playlist. In
	 * every other case the play button shows, so a service busy with another list leaves this
	 * screen showing play.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean serviceIsPlayingThisPlaylist =
				playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (serviceIsPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (serviceIsPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}

	/** Whether the given track has already been downloaded to the audio cache. */
	boolean isCached(String uri) {
		// False when the cache service is not bound or the URI is null or empty. Otherwise it is
		// true exactly when the file at the cache service's path for that URI exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/** Brings the service's playlist in line with a freshly loaded or expanded one. */
	void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, newPlaylist is installed as it is. If the service holds the
		// activity's own playlist object, only the player state carries over. If it holds another
		// object with a different identity, nothing changes and the method returns. If it holds
		// another object with the same identity, its current track and player state pass to
		// newPlaylist before installing.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (currentPlaylist != playlist) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carries the playing track over. The service's stored index is trusted only
					// while it points at the service's current item in newPlaylist. Otherwise the
					// item is looked up in newPlaylist, first as an item and then by URI. A result
					// of -1 leaves newPlaylist's current track as it was.
					int oldTrackIndex = currentPlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(oldTrackIndex) || !AudioItem.isSame(newPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldTrackIndex = newPlaylist.indexOf(currentItem);
							if (oldTrackIndex == -1) {
								oldTrackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							oldTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldTrackIndex)) {
						newPlaylist.setCurrentIndex(oldTrackIndex);
					}
				}
				// The new object takes over the service's current PlayerState.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service with auto-resume off, and starts
	 * it with a play intent carrying the index. If the service is not yet bound, the same intent
	 * also binds it; otherwise the seek bar is refreshed at once. The index is set on the playlist
	 * even when nothing starts, which happens when the adapter has no item there or the service is
	 * null.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Dropping the cached title view makes the next updateSeekBar set the title from the
			// service's now-playing text again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String string;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                string = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                string = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
		return string;
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	final void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so the receivers and
		// saved state still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The builder here sets no tracks. Its result is published as the manager's
	 * current playlist, and the intent carries the resource ids and file name. The outcome comes
	 * back as a PLAYLIST_EXPANDED or ERROR broadcast, whose handler hides the spinner shown here.
	 * If the builder returns null, a toast appears and the list is redrawn with the old playlist.
	 */
	final void expandPlaylist() {
		Intent intentSave = new Intent("com.dorvitor.english.Audio63479.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63479_PlaylistManager.class);
		Playlist playlistCopy = new PlaylistBuilder(this)
			.setId(PLAYLIST_ID)
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(this.getClass().getName())
			.build();
		if (playlistCopy != null) {
		    Audio63479_PlaylistManager.setCurrentPlaylist(playlistCopy);
			intentSave.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63479_track_files);
			intentSave.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63479_track_titles);
			intentSave.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63479_track_descriptions);
			intentSave.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63479_track_types);
			intentSave.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intentSave.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intentSave);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf never returns null and throws for an
	 * unknown stored name, so the playlist, service and OFF fallbacks run only when
	 * getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, using the key PLAYLIST_MODE and the default SEQUENTIAL.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlayOrder();
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getPlayOrder();
				} else {
					shuffleMode = PlayOrder.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list's scroll position, not the audio position: the first visible row and its top
	 * edge. For example, row 5 with top -20 means that row is scrolled 20 pixels up;
	 * refreshListAdapter restores it. When there is a playlist, its player state and current track
	 * index are saved as well.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int listTop = itemView == null ? 0 : itemView.getTop();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Compares playlist identity only, so it is also true for a paused or stopped service that
	 * holds this playlist.
	 */
	final boolean isServicePlayingPlaylist() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	/** Restarts the progress ticker and shows the current time. */
	void stopBlinking() {
		// Does nothing until setCurrentTime has looked up currentTimeView, so before that the
		// ticker keeps running. After stopping, the time label is forced visible.
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Returns true when no TelephonyManager is available, so a device counts as lacking telephony
	 * only when it reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Picks the share text in three steps. With a prepared service, it uses listening_to around
	 * the now-playing title, skipped when that is the no-track text, followed by the current
	 * item's URI if it is to be shared. Otherwise it describes the activity playlist's current
	 * item, or uses nothing when no track is current. If the text is still empty, it uses
	 * listening_to with the theme title.
	 */
	private Intent buildShareIntent() {
		String intentText = "";
		String trackName = "";
		if (audioService != null && audioService.isPrepared()) {
			trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				intentText = getString(R.string.listening_to, trackName);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
			    if (item.shouldShareUri()) {
	                if (intentText.length() > 0) {
	                    intentText += " ";
	                }
	                intentText += item.getUri();
			    }
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() == -1) {
				trackName = "";
			} else {
				trackName = describeItem(playlist.getCurrentItem());
			}
			intentText = trackName;
		}
		if (intentText.length() == 0) {
			String themeName = ActionBarHelper.getTitle(this, themeIndex);
			intentText = getString(R.string.listening_to, themeName);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
		return shareIntent;
	}

	/**
	 * Shows the spinner in the refresh item, or records it as pending when the menu is not built
	 * yet. onCreateOptionsMenu shows a pending spinner.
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
	 * Clears the pending flag even when there is no menu item, so a spinner requested earlier is
	 * not shown later.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Looks the seek bar up on every call. When the service holds this playlist, the bar is
	 * enabled. Once the service is prepared, the bar is sized to the duration and set to the
	 * position, and -1 for either is shown as 0:00. While playing, progressUpdater is posted for
	 * one second later. The change listener is reattached on every enabled call; otherwise the bar
	 * is disabled.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener25(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist is published as the manager's current
	 * playlist before SAVE starts. The receiver ignores the PLAYLIST_SAVED reply.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63479.PlaylistManager.action.SAVE", null, this, Audio63479_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio63479_PlaylistManager.setCurrentPlaylist(playlist);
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
	 * Play hands the activity's playlist to the service and starts its current track, or track 0
	 * without a playlist. Pause and stop only send the service's actions. Previous and next go
	 * through the service only when it holds this playlist. Otherwise they move the activity's own
	 * current track and redraw the list without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.sendEvent("Audio", "Play", "Audio63479");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent skipToPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(skipToPrev);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			    } else {
			        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent skipToNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(skipToNext);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
				PlayOrder shuffleMode = getShuffleMode();
				if (shuffleMode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
				// toast for each new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	 * The item id carries the list position and the group id carries the action. listOffset turns
	 * the position into a playlist index. Group 6 opens track info, and groups 1 to 4 set a sound
	 * or share. Groups 11 to 19 download, cancel, play, pause, stop, restart or delete the track.
	 * Every handled group returns true, even when its checks fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    boolean result;
		int listIndex = item.getItemId(); // see onCreateContextMenu
		if (listIndex != -1) {
		    int fullIndex = listOffset + listIndex;
			switch (item.getGroupId()) { // see onCreateContextMenu
			case 1:
		        if (ringtoneAllowed) {
		            setItemAsSound(fullIndex, RingtoneManager.TYPE_RINGTONE);
		        }
                break;
			case 2:
                if (notificationAllowed) {
                    setItemAsSound(fullIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
			case 3:
                if (alarmAllowed) {
                    setItemAsSound(fullIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
			// Shares the chosen item's description, or the theme title when the description is
			// empty.
			case 4:
			    if (shareAllowed) {
			        Intent intent = null;
			        if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(fullIndex);
	                    if (audioItem != null) {
	                        String intentText = describeItem(audioItem);
                            if (intentText.length() == 0) {
                                String themeName = ActionBarHelper.getTitle(this, themeIndex);
                                intentText = getString(R.string.listening_to, themeName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
			    }
			    break;
			// Only records the item and opens the progress dialog. onPrepareDialog starts the
			// actual lookup.
			case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(fullIndex);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
		        break;
		    // Groups 11 and 12 both download a cacheable, non-live track, through the bound cache
		    // service or else a DOWNLOAD intent. They differ only in the last startDownload
		    // argument and the AUTOPLAY extra, which are true for 11, and in the play event that
		    // 11 sends.
		    case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(fullIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.getUri(), false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                            cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        Analytics.sendEvent("Audio", "Play", "Audio63479");
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(fullIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.getUri(), false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                            cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
		        }
		        break;
		    case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (audioCacheService != null) {
	                    AudioItem audioItem = playlist.getItem(fullIndex);
	                    if (audioItem != null) {
	                        audioCacheService.cancelDownload(audioItem.getUri());
	                    }
                    }
		        }
		        break;
            case 14:
                playTrack(fullIndex);
                Analytics.sendEvent("Audio", "Play", "Audio63479");
                break;
		    case 15:
                playTrack(fullIndex);
                Analytics.sendEvent("Audio", "Play", "Audio63479");
		        break;
		    // Groups 16 and 17 pause or stop only when the chosen track is the current one and the
		    // service holds this playlist.
		    case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(fullIndex)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intentPause);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(fullIndex)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                break;
            // Restarts a track from 0. For the current track of the service's same-identity
            // playlist, the service seeks to 0 and the cached position is reset if the cache
            // service is bound. For any other track, only the cached position is reset, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean didIt;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(fullIndex)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(fullIndex), 0);
                        }
                        didIt = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(fullIndex), 0);
                        didIt = true;
                    } else {
                        didIt = false;
                    }
                    if (didIt) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound cache service, or else through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(fullIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        } else {
                            Intent deleteIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
	            break;
	        default:
                return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated pane keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View trackInfoPane = stub.inflate();
            if (trackInfoPane == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) trackInfoPane.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // If parsing throws IllegalArgumentException, the title keeps its default
                    // color.
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleIndicatorButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}
		View repeatIndicatorButton = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean showAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"); //NON-NLS
			ActionBarHelper.setupActionBar(actionBar, false, showAsUp);
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);

		boolean needGetTrackInfo = false;
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
		    BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63479_background_image);
		}
		// Saved track-info state means the dialog was showing or its info was being fetched. This
		// later makes the load ask for maximum age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //NON-NLS
            if (showingTrackInfo) {
                needGetTrackInfo = true;
            }
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //NON-NLS
			if (trackInfoItem != null) {
				needGetTrackInfo = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //NON-NLS
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //NON-NLS
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //NON-NLS
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //NON-NLS
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //NON-NLS
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //NON-NLS
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //NON-NLS
            statusText = savedInstanceState.getString("StatusText"); //NON-NLS

            if (statusText != null) {
                setTrackTitle(statusText);
            }

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //NON-NLS
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //NON-NLS

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //NON-NLS
		}
		firstLoad = savedInstanceState == null;
		// There are three ways to get the playlist. If the manager is already loading or
		// expanding, no new request is sent and its broadcast delivers the list. If the tracks are
		// expandable, a LOAD is started. Otherwise the playlist is built here from the resource
		// arrays and shown at once.
		if (Audio63479_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is computed here so the refresh action
				// appears. After recreation it came from saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63479_track_types, R.array.Audio63479_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63479_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			boolean canGetPlaylist =
			        Playlist.isExpandable(this, R.array.Audio63479_track_types, R.array.Audio63479_track_files);
			playlistExpandable = canGetPlaylist;
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day normally, and 0 while track info is shown or being
				// fetched.
				long maxAge = 0;
				if (!showingTrackInfo && !needGetTrackInfo) {
				    maxAge = MAX_CACHE_AGE_MILLISECS;
				}
				Intent intentLoad = new Intent("com.dorvitor.english.Audio63479.PlaylistManager.action.LOAD", null, this, Audio63479_PlaylistManager.class);
				intentLoad.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				intentLoad.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intentLoad);
			} else {
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				playlist = playlistBuilder
					.setId(PLAYLIST_ID)
					.setTracks(this,
							R.array.Audio63479_track_files,
							R.array.Audio63479_track_titles,
							R.array.Audio63479_track_descriptions,
							R.array.Audio63479_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(this.getClass().getName())
					.build();
				refreshListAdapter(listView);
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		
		EulaChecker.showEulaIfNeeded(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}
	
	/**
	 * Each entry's item id is the list position, not the playlist index, so onContextItemSelected
	 * adds listOffset again. Entries are added only for a valid playlist index. Track info also
	 * needs a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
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
	 * Builds each dialog once per id for showDialog, and onPrepareDialog fills in its contents
	 * before every showing. The inflated track-info view is kept in trackInfoView for that step.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new LoadCancelListener2(this));
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogOkListener2(this))
					.setOnCancelListener(new DismissCancelListener3(this))
					.create();
			break;
		case DIALOG_EULA:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider's intent is built once here, so it reflects the track at the time the
	 * menu was created. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(inflater, menu);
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
	 * Stops the ticker, cancels any track-info task, and drops the item and service references.
	 * The background image's drawables are cleared from the destroyed view.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		progressTicker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
		    backgroundImage.setImageDrawable(null);
		    backgroundImage.setBackgroundDrawable(null);
		    backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Rows map to playlist indexes through listOffset, and a negative result is ignored.
		int newPosition = listOffset + position;
		if (newPosition >= 0) {
			playTrack(newPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63479");
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Items not handled here go to ActionBarHelper and then to the superclass. Repeat items count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
			result = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63479");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			result = true;
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the service's current track, turning its playlist index back into a list
			// position.
			if (isServicePlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		}
		if (!result) {
			result = ActionBarHelper.handleMenuItem(this, item);
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves the list's scroll position every time the activity leaves the foreground, and resets
	 * configRetained.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		configRetained = false;
	}

	/**
	 * For track info, each optional field's heading, line and text are shown only when that field
	 * is non-empty, and a missing title shows track_has_no_title. The description's saved scroll
	 * offset is applied by a runnable posted to the scroll view, so it runs after this call
	 * returns.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new ScrollToPositionRunnable17(this, scroller));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		// Chooses a loader by item kind. Live streams use a remote task on the URI. Asset items
		// open a file descriptor at folder/file; folder audio and file a.mp3 give audio/a.mp3, and
		// with no folder the file name alone is used. Other items load metadata from the URI. If
		// the asset fails to open, the task and item are cleared and an error runnable is posted.
		// A null item posts a failure runnable.
		case DIALOG_PROGRESS:
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					TrackInfoLoader infoLoader = new TrackInfoLoader(this, item);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoLoader);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					MetadataInfoLoader infoLoader = new MetadataInfoLoader(this, item); 
					if (item.isAsset()) {
						MetadataRetrieverTask metadataTask = new MetadataRetrieverTask(infoLoader);
						trackInfoTask = metadataTask;
						try {
							String fileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							String assetPath;
							if (folder != null && !"".equals(folder)) { //NON-NLS
								assetPath = folder + "/" + fileName;
							} else {
								assetPath = fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            metadataTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable21(this, item));
                            }
                        }
					} else {
					    MetadataLoadTask metadataTask = new MetadataLoadTask(infoLoader);
					    trackInfoTask = metadataTask;
					    metadataTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				if (handler != null) {
				    handler.post(new TrackInfoFailedRunnable(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		case DIALOG_EULA:
		    DialogFactory.prepare(dialog);
		    break;
		}
	}

	/**
	 * Before the menu shows, checks the submenu items that match the stored shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				PlayOrder mode = getShuffleMode();
				MenuItem item = subMenu.findItem(mode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Restarts are reported to LifecycleTracker only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState"); //NON-NLS
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list scroll saved across recreation is applied once and then cleared, so later
		// resumes keep the current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read only while track info is showing; otherwise none is saved
	 * and onCreate falls back to 0. The track-info strings, refresh flags, expandable flag and
	 * title are saved every time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState); //NON-NLS
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem); //NON-NLS
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //NON-NLS
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY); //NON-NLS
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); //NON-NLS
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //NON-NLS
		outState.putString("TrackInfoArtist", trackInfoArtist); //NON-NLS
		outState.putString("TrackInfoYear", trackInfoYear); //NON-NLS
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //NON-NLS
		outState.putString("TrackInfoDescription", trackInfoDescription); //NON-NLS
		
        outState.putBoolean("StartProgressWhenActionReady", refreshPending); //NON-NLS
        outState.putBoolean("NeedRefreshAction", needRefreshAction); //NON-NLS

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //NON-NLS
        
        outState.putString("StatusText", statusText); //NON-NLS
	}

	/**
	 * Binds the audio service unless a bind is already in place or pending. Each of the three
	 * receivers is registered only if it is not registered already, so repeated calls do not
	 * register twice. onStop unregisters them, so broadcasts reach this screen only between
	 * onStart and onStop. The seek bar is refreshed last.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
		streamingMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);        
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63479$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filterSetRingtone = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filterSetRingtone.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63479$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filterSetRingtone);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filterLoad = new IntentFilter("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterLoad.addAction("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterLoad.addAction("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterLoad.addAction("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterLoad.addAction("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.ERROR");
            filterLoad.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63479$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filterLoad);
            }
        }
        updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}
	
	/**
	 * For an expandable playlist, saves it unless the manager is already saving or expanding; an
	 * expansion saves on its own. Then unbinds and clears both bind flags so onStart binds afresh,
	 * unregisters the receivers and drops the cached title and seek bar views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
            if (!Audio63479_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
		    unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
		// Any spinner, including a pending one, is cleared when leaving the screen.
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
}
