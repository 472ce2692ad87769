/*
 * Robolectric tests of AudioService playback, bound the way a screen binds it and driven by action
 * intents while the main looper advances in virtual time. ShadowMediaPlayer gives every source the
 * same duration and preparation delay, so idling past the delay finishes preparing and idling past
 * the duration ends the track. The checks read the service's state and the broadcasts the shadow
 * application records. The last test checks ProgressTicker2 on its own.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;

    /** Binds the service the way a screen does: START intent, ServiceBinder, getService(). */
    @Before
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        Intent start = new Intent("com.dorvitor.english.audio.action.START", null, app, AudioService.class);
        start.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
        // The player binds to the cache when it is created, so that bind is answered with a
        // freshly created AudioCacheService.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
        // create() runs onCreate with the START intent; the same controller later takes each
        // action intent through startCommand.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Binds to AudioService return the created service's binder, so the connection below
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), controller.get().onBind(start));
        final AudioService[] bound = new AudioService[1];
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioService) ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers the pending onServiceConnected, which fills bound[0].
        idle(0);
        service = bound[0];
        assertNotNull(service);
    }

    /**
     * Every data source, whatever its path, gets the same duration and preparation delay.
     */
    private static void media(final ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return info;
            }
        });
    }

    /**
     * Advances virtual time on the main looper and runs whatever falls due; 0 runs only what is
     * already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A negative index leaves TRACK_INDEX out, for actions that take no track.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Returns the latest recorded broadcast with this action, or null when there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private String lastState() {
        return lastBroadcast("com.dorvitor.english.broadcast.STATE_CHANGED")
                .getStringExtra("com.dorvitor.english.extra.STATE");
    }

    /**
     * Counts recorded broadcasts whose STATE extra matches, whatever their action; used to count
     * track loads by their Preparing state.
     */
    private int count(String state) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (state.equals(intent.getStringExtra("com.dorvitor.english.extra.STATE"))) {
                n++;
            }
        }
        return n;
    }

    private static Playlist playlist(AudioItem... items) {
        return new Playlist("Test/playlist", "Test", "", "audio", "", Arrays.asList(items));
    }

    @Test
    public void playsPausesSkipsSeeksAndRepeatsAPlaylistOfAssets() {
        // Each track lasts 10000 ms and prepares in 100 ms, so idle(100) finishes preparing.
        media(new ShadowMediaPlayer.MediaInfo(10000, 100));
        Playlist playlist = playlist(
                new AudioItem("sample1.wav", "One", "", TrackType.ASSET, "", "", ""),
                new AudioItem("sample2.wav", "Two", "", TrackType.ASSET, "", "", ""));
        service.setPlaylist(playlist);
        service.refresh();

        send(service.getPlayAction(), 0);
        assertEquals("Preparing", lastState());
        idle(100);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Playing", lastState());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        assertEquals(10000, service.getDuration());
        assertFalse(service.isStreaming());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 0); // the paused track resumes, it is not loaded again
        assertEquals("Playing", lastState());

        // The new position is broadcast at once; getPosition is checked after the looper has run.
        service.seekTo(4000);
        assertEquals(4000, lastBroadcast("com.dorvitor.english.broadcast.POSITION_CHANGED")
                .getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0));
        idle(0);
        assertEquals(4000, service.getPosition());

        // Next moves to index 1, which after its 100 ms preparation broadcasts its title as the
        // now-playing text.
        send(service.getNextAction(), -1);
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", lastBroadcast("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT"));
        assertTrue(AudioItem.isSame(playlist.getItem(1), service.getCurrentItem()));

        // The last track repeats under ONE_TRACK, and playback stops at its end when repeat is off.
        int loads = count("Preparing");
        // 10100 ms covers the 10000 ms track plus 100 ms of preparation, so exactly one more
        // Preparing means the same track was loaded again.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        idle(10100);
        assertEquals(loads + 1, count("Preparing"));
        assertEquals(1, playlist.getCurrentIndex());
        // With repeat off, 10200 ms runs past the end of the last track, leaving the service
        // Stopped.
        service.setRepeatMode(RepeatMode.OFF);
        idle(10200);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("Stopped", lastState());
        send(service.getNextAction(), -1);              // no track after the last one
        assertEquals(PlayerState.Stopped, service.getState());

        // Shuffled, the current track comes first, so next goes on to the other one.
        playlist.setPlayOrder(PlayOrder.SHUFFLE);
        playlist.shuffle();
        // The service must report the play order set on the playlist it holds.
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        send(service.getNextAction(), -1);
        // Next is expected to load index 0 and start preparing it.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Preparing", lastState());
    }

    @Test
    public void liveStreamPlaysAsAStreamAndItsErrorIsBroadcast() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // The error is scheduled 2000 ms into playback, so idle(2500) runs past it.
        info.scheduleErrorAtOffset(2000, 1, -1004);
        media(info);
        Playlist playlist = playlist(
                new AudioItem("http://127.0.0.1/radio", "Radio", "", TrackType.LIVE_STREAM, "", "", ""));
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);
        idle(0);
        assertTrue(service.isPlaying());
        // A live stream item must count as streaming while it plays.
        assertTrue(service.isStreaming());
        assertTrue(service.getCurrentItem().getType().isLiveStream());

        idle(2500);
        // After the error the service must be Stopped and must broadcast a message built from the
        // item's title.
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Radio", lastBroadcast("com.dorvitor.english.broadcast.ERROR")
                .getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE"));
    }

    @Test
    public void missingAssetIsReportedAsAnError() {
        media(new ShadowMediaPlayer.MediaInfo(1000, 0));
        service.setPlaylist(playlist(new AudioItem("missing.wav", "Gone", "", TrackType.ASSET, "", "", "")));
        // The named asset does not exist, so the failure comes without idling: the service stays
        // idle and broadcasts the error.
        send(service.getPlayAction(), 0);
        assertTrue(service.isIdle());
        assertEquals("Unable to play Gone", lastBroadcast("com.dorvitor.english.broadcast.ERROR")
                .getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE"));
    }

    @Test
    public void tickerRunsItsTaskEveryIntervalUntilStopped() {
        final int[] runs = new int[1];
        // The task only counts its runs in a one-slot array.
        ProgressTicker2 ticker = new ProgressTicker2(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        ticker.start();
        idle(1000);
        // Over 1000 ms the task is expected to run twice, and not again once the ticker is
        // stopped.
        assertEquals(2, runs[0]);
        ticker.stop();
        idle(1000);
        assertEquals(2, runs[0]);
    }
}
