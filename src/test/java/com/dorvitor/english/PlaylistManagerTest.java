/*
 * Drives an Audio63453_PlaylistManager subclass by calling onHandleIntent and onStartCommand
 * directly, then reads the outcome from the broadcasts Robolectric records and from the static
 * current playlist. Before each test, a loopback HTTP server on a free port serves one m3u and one
 * pls file, a new manager service is created, and the current playlist is given a known id and
 * owner. expand fills the static arrays that the Manager's resources return, then sends EXPAND
 * with saving on, so a later LOAD can read the same file back. broadcasts empties the recorded
 * list, so each check sees only what was sent since the previous call.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LOAD, EXPAND, SAVE and CANCEL through one playlist manager, with the playlist files served by
 * a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * PREFIX starts every action the manager is sent. EXTRA starts every extra key, both in
     * requests and in the STATUS extra of the broadcasts.
     */
    private static final String PREFIX = "com.dorvitor.english.Audio63453.PlaylistManager.";
    private static final String EXTRA = "com.dorvitor.english.PlaylistManager.extra.";
    /**
     * The file that EXPAND saves and LOAD reads; the stale test finds it with getFileStreamPath.
     */
    private static final String FILE = "Audio63453_playlist.json";

    /** The manager with its four track arrays given by the test instead of R.array ids 1 to 4. */
    public static class Manager extends Audio63453_PlaylistManager {
        /**
         * Static because Robolectric builds the service instance. Row id minus one is the resource
         * id, so ids 1 to 4 give files, titles, descriptions and track types, in that order.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // Wraps the real assets, metrics and configuration, so only getStringArray differs
            // from the app's resources. Id 1 returns arrays[0]; an id outside 1 to 4 throws
            // ArrayIndexOutOfBoundsException.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private Application app;
    private HttpServer server;
    private String base;
    private Manager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and base is built from the port it picked; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // one.mp3 is relative, and the expected tracks show it resolved against the playlist's own
        // URL as base + "one.mp3". The -1 duration entry is expected back as a LIVE_STREAM.
        serve("/talks.m3u", "#EXTM3U\n#EXTINF:120,Lesson one\none.mp3\n#EXTINF:-1,Radio\n" + base + "live\n");
        // The pls file has three entries: a good one with a title and length, one with an unknown
        // scheme, and one with an empty File3.
        serve("/radio.pls", "[playlist]\nFile1=" + base + "a.mp3\nTitle1=Talk A\nLength1=300\n"
                + "File2=nosuch://host/b\nTitle2=Broken\nFile3=\nNumberOfEntries=3\n");
        // Started only after both contexts exist, so no request can arrive before its path is
        // served.
        server.start();
        // create() runs onCreate. The tests then call onHandleIntent themselves on the test
        // thread, so each request finishes before the call returns.
        manager = Robolectric.buildService(Manager.class).create().get();
        // A known current playlist lets the tests check that a failed or cancelled expansion
        // leaves this same object in place, and that a successful one keeps its id.
        Audio63453_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app)
                .setId("Audio63453/playlist_1").setOwner("Audio63453").build());
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once; the next test binds its own free port.
        server.stop(0);
    }

    private void serve(String path, final String body) {
        // Every request under the path gets 200 and the fixed body. The length is given up front,
        // so the reply is not chunked.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Extras come as name and value pairs, all strings; for example send("LOAD", "FILENAME", FILE)
     * puts EXTRA + "FILENAME" = FILE. An odd count throws on the missing value.
     */
    private void send(String action, String... extras) {
        Intent intent = new Intent(PREFIX + "action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // Called directly, so the broadcasts are recorded by the time it returns.
        manager.onHandleIntent(intent);
    }

    /**
     * A name ending in .wav stays as it is and is typed ASSET; any other name gets base in front
     * and is typed PLAYLIST. For example, expand("intro.wav", "talks.m3u") gives files
     * {"intro.wav", base + "talks.m3u"} and types {"ASSET", "PLAYLIST"}. Row i is titled "Title i"
     * and described "About i".
     */
    private void expand(String... files) {
        Manager.arrays = new String[4][files.length];
        for (int i = 0; i < files.length; i++) {
            boolean asset = files[i].endsWith(".wav");
            Manager.arrays[0][i] = asset ? files[i] : base + files[i];
            Manager.arrays[1][i] = "Title " + i;
            Manager.arrays[2][i] = "About " + i;
            Manager.arrays[3][i] = asset ? "ASSET" : "PLAYLIST";
        }
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        // The four resource ids are the ones Manager.getResources maps to the rows of arrays.
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With saving on, a successful expansion also writes FILE, which is why PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(intent);
    }

    /** The actions of the broadcasts sent, each with its STATUS extra if it has one. */
    private String broadcasts() {
        StringBuilder sent = new StringBuilder();
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (Intent intent : intents) {
            // Only the text after the last dot of the action is kept. For example, a NOT_LOADED
            // broadcast with STATUS STALE reads "PLAYLIST_NOT_LOADED STALE;".
            sent.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                sent.append(' ').append(intent.getStringExtra(EXTRA + "STATUS"));
            }
            sent.append(';');
        }
        // Clearing the list is what limits each call to the broadcasts sent since the previous
        // call.
        intents.clear();
        return sent.toString();
    }

    /**
     * One line per track (type, URI, title " / " comment), so an expanded and a loaded playlist
     * can be compared as plain text.
     */
    private static String describe(Playlist playlist) {
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.append(item.getType()).append(' ').append(item.getUri()).append(' ')
                    .append(item.getTitle()).append(" / ").append(item.getComment()).append('\n');
        }
        return tracks.toString();
    }

    @Test
    public void expandsM3uAndPlsSavesAndLoadsTheSavedPlaylist() {
        // The m3u expands to two tracks and the pls to one, so four tracks in all. Each expanded
        // track keeps its own title from the playlist file but takes the description of its source
        // row as its comment.
        expand("intro.wav", "talks.m3u", "radio.pls");
        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", broadcasts());
        Playlist expanded = Audio63453_PlaylistManager.getCurrentPlaylist();
        // The pls entry with an unknown scheme and the empty one are left out.
        String tracks = "ASSET intro.wav Title 0 / About 0\n"
                + "URL " + base + "one.mp3 Lesson one / About 1\n"
                + "LIVE_STREAM " + base + "live Radio / About 1\n"
                + "URL " + base + "a.mp3 Talk A / About 2\n";
        assertEquals(tracks, describe(expanded));
        assertEquals("Audio63453/playlist_1", expanded.getId());

        // Cleared so the playlist checked after LOAD can only have come from the file.
        Audio63453_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", "FILENAME", FILE);
        assertEquals("PLAYLIST_LOADED;", broadcasts());
        Playlist loaded = Audio63453_PlaylistManager.getCurrentPlaylist();
        assertEquals(tracks, describe(loaded));
        assertEquals("Audio63453/playlist_1", loaded.getId());
    }

    @Test
    public void anUnreadablePlaylistFileFailsTheExpansion() {
        Playlist before = Audio63453_PlaylistManager.getCurrentPlaylist();
        // No context serves /gone.m3u, so the server answers 404. Failing on that one file fails
        // the whole expansion, even though talks.m3u could be read.
        expand("talks.m3u", "gone.m3u");
        // Nothing is saved, so no PLAYLIST_SAVED follows the error.
        assertEquals("ERROR ERROR_EXPANDING;", broadcasts());
        assertSame(before, Audio63453_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aStaleOrMissingOrBrokenFileIsNotLoaded() throws Exception {
        expand("talks.m3u");
        // Drops the expansion's broadcasts.
        broadcasts();
        // Saved two days ago: older than the default maximum of one day.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Only the timestamp field changes: 2 × 86400000 ms is two days back. The tracks stay
        // valid, so STALE can only come from the age.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(file, json.toString());
        send("LOAD", "FILENAME", FILE);
        assertEquals("PLAYLIST_NOT_LOADED STALE;", broadcasts());

        // A maximum age of 0 takes the file whatever its age.
        Intent anyAge = new Intent(PREFIX + "action.LOAD");
        anyAge.putExtra(EXTRA + "FILENAME", FILE);
        // Put as a long (0L), not an int.
        anyAge.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        manager.onHandleIntent(anyAge);
        assertEquals("PLAYLIST_LOADED;", broadcasts());

        // A file that does not exist gives NOT_FOUND, not ERROR_LOADING.
        send("LOAD", "FILENAME", "nothing.json");
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", broadcasts());

        // Truncated JSON: the file exists but cannot be parsed.
        write(file, "{\"timestamp\": 1");
        send("LOAD", "FILENAME", FILE);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", broadcasts());
    }

    private static void write(File file, String text) throws Exception {
        // FileOutputStream truncates, so the text replaces the whole file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void cancelStopsARunningExpansionAndLaterLoads() throws Exception {
        // requested signals that the manager's GET has reached the server. cancelled holds the
        // reply back until CANCEL has been delivered, so the cancel arrives mid-download.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("a.mp3".getBytes(StandardCharsets.UTF_8), 0, 4);
            }
        });
        Playlist current = Audio63453_PlaylistManager.getCurrentPlaylist();
        // On its own thread, because the expansion blocks until the slow reply is released.
        Thread worker = new Thread(() -> expand("slow.m3u"));
        worker.start();
        requested.await();
        // CANCEL goes through onStartCommand, not onHandleIntent, so it reaches the manager while
        // the worker thread is still inside its expansion.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        cancelled.countDown();
        // Joined before reading broadcasts, so the expansion's outcome has been recorded.
        worker.join();
        assertEquals("ERROR CANCELLED_EXPANDING;", broadcasts());
        assertSame(current, Audio63453_PlaylistManager.getCurrentPlaylist());

        // The cancel still applies to this next LOAD, which reports CANCELLED_LOADING instead of
        // any load result.
        send("LOAD", "FILENAME", FILE);
        assertEquals("ERROR CANCELLED_LOADING;", broadcasts());
    }

    @Test
    public void aCancelBeforeAnExpansionIsReportedOnce() {
        // A cancel with nothing running still cancels the next expansion, and only one error
        // broadcast follows.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        expand("talks.m3u");
        assertEquals("ERROR CANCELLED_EXPANDING;", broadcasts());
    }
}
