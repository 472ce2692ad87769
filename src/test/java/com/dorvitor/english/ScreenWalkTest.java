/*
 * Runs real screens, the launcher and an AudioService under Robolectric, with shadows set so media
 * and metadata behave predictably. Before each test, a loopback server starts on a fixed port,
 * media sources report 180000 ms, AsyncTasks run inline, every file descriptor maps to the
 * metadata key "asset", storage is mounted, the phone is GSM, and the launcher is opened with its
 * first dialog confirmed. A screen is always opened by clicking its launcher row, after newPlayer
 * has registered fresh AudioService and AudioCacheService binders for bindService. settle pumps
 * the main looper, hands player starts to the player, runs playlist manager and cache loader
 * intents in place, and collects every other intent in started, which sent, count and handled then
 * read. player, started and commands are the state shared between these helpers.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens every screen the launcher lists, as the launcher does, and walks it through the jobs of
 * a playlist screen with its own views and menu items (the ids are shared by all screens): the
 * playlist shown, play, pause, resume, next, previous, seek, stop, repeat and shuffle, track
 * info, ringtone (off as built, and its refusal without external storage or a phone), share,
 * refresh of an expandable playlist, go to the current track and the cache download. The player is a real AudioService
 * bound as the screens bind it; MediaPlayer is Robolectric's, and the screen's PlaylistManager
 * runs the requests the screen sends it. Playlist files of remote tracks come from a loopback server
 * on port 8089 that answers every *.m3u path with a playlist of two entries, and /7.html with a
 * stream status page (3 listeners of 5 unique). Every asset file's tags give the year 1999 and the
 * genre Speech. A screen left with a track playing, repeat all and shuffle on is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenWalkTest {

    /**
     * Group ids of the screens' context-menu items, passed in contextItem; the groups from
     * RINGTONE_GROUP up to, but not including, SHARE_GROUP are walked as one range.
     */
    private static final int RINGTONE_GROUP = 1, SHARE_GROUP = 4, TRACK_INFO_GROUP = 6, DOWNLOAD_GROUP = 11,
            RESET_GROUP = 18;

    private Application app;
    private AudioLauncher launcher;
    /**
     * Replaced by newPlayer for each screen; service() reads it.
     */
    private ServiceController<AudioService> player;
    /**
     * Intents collected by settle. newPlayer clears it, and sent removes the intent it returns.
     */
    private final List<Intent> started = new ArrayList<Intent>();
    /**
     * Start ids for the player's startCommand, increasing over the whole test.
     */
    private int commands;
    private HttpServer server;

    @Before
    public void startTheLauncher() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/7.html") ? "<html><body>3,1,9,100,5,128,Talk</body></html>"
                    : "#EXTM3U\n#EXTINF:120,Review\nhttp://127.0.0.1:8089/review.wav\n"
                    + "#EXTINF:-1,Radio\nhttp://127.0.0.1:8089/radio\n").getBytes(StandardCharsets.UTF_8);
            // Only paths ending in .m3u, and /7.html, get 200. Anything else, such as the listed
            // review.wav or radio, gets 404, where a length of -1 tells HttpServer there is no
            // body.
            boolean playlist = path.endsWith(".m3u") || path.equals("/7.html");
            exchange.sendResponseHeaders(playlist ? 200 : 404, playlist ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(playlist ? body : new byte[0]);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Every source reports 180000 ms (three minutes) and no preparation delay, so seeking to
        // 60000 stays within the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // AsyncTasks run on the calling thread as soon as they are executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file descriptor source maps to "asset", so the year and genre added next apply to
        // every asset file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        // Mounted storage and a GSM phone are the baseline; the ringtone checks change each one
        // and then restore it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // setup takes the launcher through create, start and resume.
        launcher = Robolectric.buildActivity(AudioLauncher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @After
    public void stopTheServer() {
        server.stop(0);
        DataSource.reset();
    }

    @Test
    public void everyScreenOfTheLauncherDoesItsJobs() throws Exception {
        // Fully qualified activity names in launcher order; row i of the launcher list opens
        // screens[i].
        String[] screens = app.getResources().getStringArray(R.array.screen_classes);
        assertTrue("the launcher lists no screen", screens.length > 0);
        StringBuilder failures = new StringBuilder();
        for (int i = 0; i < screens.length; i++) {
            try {
                walk(i, screens[i]);
            } catch (Throwable t) {
                // Every screen is walked; the failures are reported together.
                failures.append(t).append(" at ").append(t.getStackTrace()[0]).append('\n');
            }
        }
        // An empty string means every screen passed. Otherwise each failure is listed with the
        // first frame of its stack.
        assertEquals("", failures.toString());
    }

    /** Taps the launcher's entry and starts the activity it asks for. */
    private ActivityController<? extends Activity> open(int index, String name) throws Exception {
        // The position is also passed as the row id. The launcher's next started activity must be
        // the expected class, which checks that the row maps to it.
        launcher.getListView().performItemClick(null, index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(name, intent.getComponent().getClassName());
        // Only built, not created, so each caller picks the lifecycle steps (setup, or create,
        // start and stop).
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
    }

    /** Opens the screen of that class name with a fresh player. */
    private ActivityController<? extends Activity> open(String screen) throws Exception {
        newPlayer();
        String name = "com.dorvitor.english." + screen;
        // The screen's row is found by its position in screen_classes; a name that is not listed
        // gives -1.
        return open(Arrays.asList(app.getResources().getStringArray(R.array.screen_classes)).indexOf(name), name);
    }

    /** A fresh player for each screen, found by bindService as on a device. */
    private void newPlayer() {
        started.clear();
        // The cache service is created and its binder registered for its intent; then the player's
        // binder is registered for its component. A screen's bindService gets these binders.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, new ComponentName(app,
                AudioCacheService.class), Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
        Intent bind = new Intent("com.dorvitor.english.audio.action.START", null, app, AudioService.class);
        // Only created. The player is started when settle finds a start intent aimed at it.
        player = Robolectric.buildService(AudioService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(bind));
    }

    private void walk(int index, String name) throws Exception {
        newPlayer();
        // Cleared so the repeat and shuffle modes start from their defaults; the checks below read
        // REPEAT_MODE and PLAYLIST_MODE here.
        SharedPreferences modes = app.getSharedPreferences("com.dorvitor.english.AudioActivity", 0);
        modes.edit().clear().commit();
        ActivityController<? extends Activity> screen = open(index, name);
        Activity a = screen.setup().get();
        settle();

        ListAdapter rows = ((SherlockListActivity) a).getListView().getAdapter();
        assertTrue(name + " shows its playlist", rows != null && rows.getCount() > 0);
        AudioItem first = (AudioItem) rows.getItem(0);
        View row = rows.getView(0, null, ((SherlockListActivity) a).getListView());
        // Row 0's text1 view must show its item's title.
        assertEquals(name, first.getTitle(), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        click(a, R.id.play);
        assertEquals(name + " plays", PlayerState.Playing, service().getState());
        click(a, R.id.pause);
        assertEquals(name + " pauses", PlayerState.Paused, service().getState());
        click(a, R.id.play);
        assertEquals(name + " resumes", PlayerState.Playing, service().getState());
        // next and then prev must bring back this index.
        int track = service().getPlaylist().getCurrentIndex();
        click(a, R.id.next);
        assertNotEquals(name + " goes to the next track", track, service().getPlaylist().getCurrentIndex());
        click(a, R.id.prev);
        assertEquals(name + " goes back", track, service().getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // A user change to 5000 must be broadcast as a POSITION_CHANGED carrying SEEK_POSITION
        // 5000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        settle();
        assertEquals(name + " seeks", 5000, lastBroadcast("com.dorvitor.english.broadcast.POSITION_CHANGED")
                .getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", -1));
        menu(a, R.id.stop);
        assertEquals(name + " stops", PlayerState.Stopped, service().getState());

        menu(a, R.id.repeat_mode_all);
        assertEquals(name, "ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // After the menu sets repeat all, tapping the indicator must move to another mode.
        click(a, R.id.indicator_repeat_box);
        assertNotEquals(name + " cycles the repeat mode", "ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        menu(a, R.id.shuffle_mode_on);
        assertEquals(name, "SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        click(a, R.id.indicator_shuffle_box);
        assertEquals(name + " turns shuffle off", "SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        // find throws if there is no such row, so every screen needs an ASSET, a LIVE_STREAM and a
        // URL track.
        int asset = find(rows, TrackType.ASSET);
        contextItem(a, TRACK_INFO_GROUP, asset);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(name + " shows track info", info != null && info.isShowing());
        assertEquals(name, ((AudioItem) rows.getItem(asset)).getTitle(),
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // 1999 comes from the metadata added in startTheLauncher.
        assertEquals(name + " shows the year tag", "1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        info.cancel();
        // Robolectric prepares a managed dialog only when it creates it: drop it to show it anew.
        a.removeDialog(shadowOf(a).getLastShownDialogId());
        contextItem(a, TRACK_INFO_GROUP, find(rows, TrackType.LIVE_STREAM));
        info = ShadowDialog.getLatestDialog();
        assertTrue(name + " shows the stream's listeners", ((TextView) info.findViewById(R.id.shoutcast_text)).getText()
                .toString().contains(a.getString(R.string.metadata_current_listeners, 3, 5)));
        info.cancel();

        // As built, the ringtone, notification and alarm items are off.
        for (int group = RINGTONE_GROUP; group < SHARE_GROUP; group++) {
            contextItem(a, group, asset);
        }
        // None of the three items started SetRingtoneService.
        assertEquals(name + " sets no ringtone as built", 0, count(SetRingtoneService.class));
        // Turns the flags on by reflection; from here a ringtone item is expected to start the
        // service.
        enableRingtones(a);
        contextItem(a, RINGTONE_GROUP, asset);
        assertEquals(name + " sets a ringtone", RingtoneManager.TYPE_RINGTONE, sent(SetRingtoneService.class)
                .getIntExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", -1));
        // Storage is removed just for this item and mounted again right after, so the later steps
        // run as before.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(a, RINGTONE_GROUP, asset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(name + " refuses without storage", a.getString(R.string.unable_to_set_no_external_storage,
                a.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(a, RINGTONE_GROUP, asset);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(name + " refuses a ringtone without a phone", a.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        // sent removed the one successful intent, so a count of 0 means neither refusal started
        // the service.
        assertEquals(name, 0, count(SetRingtoneService.class));

        contextItem(a, SHARE_GROUP, 0);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(name + " shares a track", Intent.ACTION_SEND, share.getAction());
        assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT).contains(first.getTitle()));
        menu(a, R.id.share);
        assertEquals(name + " shares from the menu", Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());

        String screenName = a.getClass().getSimpleName();
        // Arrays named after the screen class; getIdentifier gives 0 for a missing one.
        // isExpandable decides whether this screen has a refresh to check.
        int types = a.getResources().getIdentifier(screenName + "_track_types", "array", a.getPackageName());
        int files = a.getResources().getIdentifier(screenName + "_track_files", "array", a.getPackageName());
        if (Playlist.isExpandable(a, types, files)) {
            menu(a, R.id.refresh);
            // handled counts the EXPAND intents that settle ran through a playlist manager.
            assertTrue(name + " refreshes", handled(".PlaylistManager.action.EXPAND") > 0);
            assertTrue(name, ((SherlockListActivity) a).getListView().getAdapter().getCount() > 0);
        }
        // Row 1 plays at 1:00; the list is back at the top when going to the current track.
        ListView list = ((SherlockListActivity) a).getListView();
        list.performItemClick(null, 1, 1);
        settle();
        // Seeks to one minute; the later position check on reopening relies on this.
        service().seekTo(60000);
        list.setSelection(0);
        assertTrue(name + " goes to the current track", menu(a, R.id.goto_current_track));
        assertEquals(name + " goes to the playing row", 1, list.getSelectedItemPosition());
        assertNotEquals(name + " finds the playing track", a.getString(R.string.no_current_track),
                ShadowToast.getTextOfLatestToast());

        int remote = find(rows, TrackType.URL);
        contextItem(a, DOWNLOAD_GROUP, remote);
        // A screen bound to the cache service has it start the downloader; others send it a DOWNLOAD.
        Intent download = count(FileDownloader.class) > 0 ? sent(FileDownloader.class) : sent(AudioCacheService.class);
        assertTrue(name + " downloads", download.getComponent().getClassName().endsWith("FileDownloader")
                || "com.dorvitor.english.AudioCache.action.DOWNLOAD".equals(download.getAction()));
        // The download must come from the remote row's URI.
        assertEquals(name, ((AudioItem) rows.getItem(remote)).getUri(),
                download.getStringExtra("com.dorvitor.english.extra.FROM_URI"));

        // Left with back and opened again from the launcher, the screen keeps what plays and shows the modes.
        menu(a, R.id.repeat_mode_all);
        menu(a, R.id.shuffle_mode_on);
        // Recorded before leaving, to compare after reopening.
        String playing = service().getCurrentItem().getUri();
        a.onBackPressed();
        // Back alone does not run the lifecycle here, so the controller finishes it.
        screen.pause().stop().destroy();
        settle();
        // A new activity from the launcher, bound to the same player, which is still playing.
        screen = open(index, name);
        a = screen.setup().get();
        settle();
        assertEquals(name + " keeps playing on reopening", PlayerState.Playing, service().getState());
        // Audio63645's own rule starts its playlist anew when it opens while the player is active.
        if (!name.endsWith(".Audio63645")) {
            assertEquals(name + " keeps the track on reopening", playing, service().getCurrentItem().getUri());
            assertTrue(name + " keeps the position on reopening", service().getPosition() >= 60000);
        }
        // Resource ids the indicator drawables were created from.
        assertEquals(name + " shows repeat all on reopening", R.drawable.ic_indicator_repeat_all, icon(a, R.id.indicator_repeat));
        assertEquals(name + " shows shuffle on on reopening", R.drawable.ic_indicator_shuffle_on, icon(a, R.id.indicator_shuffle));

        // The player is destroyed so the next screen gets a fresh one from newPlayer.
        screen.pause().stop().destroy();
        player.destroy();
        settle();
    }

    @Test
    public void aRefreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        // Audio63457 is the screen with a PLAYLIST track; its last row comes after that entry's tracks.
        Activity a = open("Audio63457").setup().get();
        settle();
        ListView list = ((SherlockListActivity) a).getListView();
        // The last row of the list, after the tracks expanded from the PLAYLIST entry.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last);
        settle();
        // The refresh rebuilds the playlist; the index must still point at the track that plays.
        menu(a, R.id.refresh);
        assertEquals("the playing track is current in the refreshed playlist", last,
                service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPendingTrackInfoIsShownAfterRecreationWhileThePlaylistLoads() throws Exception {
        ActivityController<? extends Activity> screen = open("Audio63457").setup();
        settle();
        // The asset's tags are still being read when the screen is recreated (e.g. rotated).
        List<Runnable> reads = new ArrayList<Runnable>();
        // From here AsyncTasks are queued, not run, so the tag read started by the info item is
        // still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        contextItem(screen.get(), TRACK_INFO_GROUP, 0);
        String title = ((AudioItem) ((SherlockListActivity) screen.get()).getListAdapter().getItem(0)).getTitle();
        int dialog = shadowOf(screen.get()).getLastShownDialogId();
        screen.recreate();
        // Android creates and prepares the recreated screen's managed dialogs while its playlist
        // still loads; Robolectric's showDialog keeps them apart, so the dialog is shown anew.
        screen.get().showDialog(dialog);
        // Runs a copy of the queue, so tasks queued while running cannot change the list being
        // iterated.
        for (Runnable read : reads.toArray(new Runnable[0])) {
            read.run();
        }
        settle();
        // The shown dialog must carry row 0's title once the read finishes.
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aFreshStartLeavesAPlayerStoppedOnItsPlaylistAlone() throws Exception {
        for (String name : new String[] {"Audio63468", "Audio63637", "Audio63639", "Audio63643", "Audio63648"}) {
            ActivityController<? extends Activity> screen = open(name);
            Activity a = screen.setup().get();
            settle();
            click(a, R.id.play);
            menu(a, R.id.stop);
            screen.pause().stop().destroy();
            settle();
            // A new activity with the same intent, as on a fresh start, while the player is
            // stopped on that playlist.
            Robolectric.buildActivity(a.getClass(), a.getIntent()).setup();
            settle();
            assertEquals(name + " starts no track", PlayerState.Stopped, service().getState());
        }
    }

    @Test
    public void resetRewindsThePlayingTrack() throws Exception {
        for (String name : new String[] {"Audio63454", "Audio63462"}) {
            Activity a = open(name).setup().get();
            settle();
            ((SherlockListActivity) a).getListView().performItemClick(null, 1, 1);
            settle();
            service().seekTo(60000);
            // The reset item is aimed at row 1, the track playing at 60000 ms.
            contextItem(a, RESET_GROUP, 1);
            assertTrue(name + " rewinds", service().getPosition() < 60000);
        }
    }

    @Test
    public void stopEndsTheProgressUpdates() throws Exception {
        Activity a = open("Audio63453").setup().get();
        settle();
        click(a, R.id.play);
        menu(a, R.id.stop);
        // A zero time means nothing is scheduled, so no progress update is still repeating.
        assertEquals("nothing is left to run on the main looper", Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aScreenLeftWhilePausedLeavesNoTicker() throws Exception {
        ActivityController<? extends Activity> screen = open("Audio63662");
        Activity a = screen.setup().get();
        settle();
        click(a, R.id.play);
        click(a, R.id.pause);
        screen.pause().stop().destroy();
        settle();
        assertEquals("nothing is left to run on the main looper", Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aScreenStoppedBeforeItsPlayerConnectsLeavesNoBind() throws Exception {
        // The player's connection arrives only once the main looper runs, after the stop.
        ActivityController<? extends Activity> screen = open("Audio63453");
        // A copy of the connections before the screen starts. The screen is created, started and
        // stopped without the looper running, so the player never connects before the stop.
        List<ServiceConnection> before = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
        screen.create().start().stop();
        assertEquals(before, shadowOf(app).getBoundServiceConnections());
    }

    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private AudioService service() {
        return player.get();
    }

    private void click(Activity a, int id) {
        // performClick returns true only when the view has a click listener, so the assertion also
        // checks that one is set.
        assertTrue(a.findViewById(id).performClick());
        settle();
    }

    private boolean menu(Activity a, int id) {
        // An item with only the id set; the result is whether the screen handled it.
        boolean handled = ((SherlockListActivity) a).onOptionsItemSelected(new ActionMenuItem(a, 0, id, 0, 0, ""));
        settle();
        return handled;
    }

    private void contextItem(Activity a, int group, int position) {
        // The row position travels as the item's id, and the group picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        settle();
    }

    /** The screens hide ringtone items behind flags (all false in the build); turn them on. */
    private static void enableRingtones(Activity a) throws Exception {
        // Every boolean field of the screen class whose name contains ringtone, notification or
        // alarm, whatever its access.
        for (Field field : a.getClass().getDeclaredFields()) {
            String lower = field.getName().toLowerCase();
            if (field.getType() == boolean.class
                    && (lower.contains("ringtone") || lower.contains("notification") || lower.contains("alarm"))) {
                field.setAccessible(true);
                field.setBoolean(a, true);
            }
        }
    }

    private static int find(ListAdapter rows, TrackType type) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (((AudioItem) rows.getItem(i)).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    /**
     * Runs the main looper and the services the screen started: the player and the playlist
     * manager do their work; the other services' intents are kept for the checks.
     */
    private void settle() {
        // Up to 20 idle rounds of 100 ms each. A round that finds a started service sets round to
        // 0, so the loop ends only after about 20 rounds in a row start nothing.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                continue;
            }
            String target = intent.getComponent().getClassName();
            try {
                Class<?> type = Class.forName(target);
                if (type == AudioService.class) {
                    if (player != null) {
                        // Each start gets a new id; starts before any player exists are dropped.
                        player.withIntent(intent).startCommand(0, ++commands);
                    }
                } else if (target.endsWith("_PlaylistManager") || type == AudioCacheLoader.class) {
                    // A new manager for each intent. onHandleIntent is protected, so it is called
                    // by reflection, and it finishes before settle goes on.
                    IntentService manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                    started.add(intent);
                } else {
                    started.add(intent);
                }
            } catch (Exception e) {
                // The failure names the service whose intent could not be handled.
                throw new AssertionError(target, e);
            }
            round = 0;
        }
    }

    /**
     * The last intent for that service. It is removed, so a later sent or count does not see it
     * again.
     */
    private Intent sent(Class<?> service) {
        Intent last = null;
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                last = intent;
            }
        }
        assertNotNull("no intent for " + service.getSimpleName(), last);
        started.remove(last);
        return last;
    }

    private int count(Class<?> service) {
        int n = 0;
        for (Intent intent : started) {
            n += intent.getComponent().getClassName().equals(service.getName()) ? 1 : 0;
        }
        return n;
    }

    private int handled(String actionSuffix) {
        int n = 0;
        for (Intent intent : started) {
            // Matched by the end of the action, whatever the prefix.
            n += intent.getAction() != null && intent.getAction().endsWith(actionSuffix) ? 1 : 0;
        }
        return n;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // The latest broadcast with that action; the recorded list is not cleared.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull("no broadcast " + action, last);
        return last;
    }
}
