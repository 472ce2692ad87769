/*
 * Robolectric tests of AudioCacheService against an HttpServer on a loopback port that the system
 * picks. Each test drives the service directly through onStartCommand, then runs the
 * FileDownloader start it requested on the test thread. A registered receiver collects the
 * DOWNLOADED, DELETED and ERROR broadcasts in arrival order. The last test also binds a player
 * service to the same cache instance and follows which data source the shadow media player is
 * given before and after the download.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio cache service downloads a track from a loopback server through FileDownloader, as the
 * screens' DOWNLOAD and DELETE intents ask it to.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The body served as audio; the download test compares the cached file with it byte for byte.
     */
    private static final byte[] TRACK = {'I', 'D', '3', 1, 2, 3, 4, 5, 6, 7};

    private Application app;
    private HttpServer server;
    private AudioCacheService service;
    /**
     * Every matching broadcast in arrival order; last() searches it from the newest end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lesson.mp3", exchange -> reply(exchange, "audio/mpeg", TRACK));
        // This route serves an HTML body under an .mp3 name, which the error test expects the
        // cache to refuse.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html", "<html></html>".getBytes()));
        server.start();
        // Created but never started; each test calls onStartCommand itself through send().
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        // The filter takes the cache's broadcast prefix plus each of the three result names, and
        // the DEFAULT category.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.dorvitor.english.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The length passed is the body's exact size, so the reply carries a fixed Content-Length;
        // the exchange is closed after writing.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri) {
        // An explicit intent for AudioCacheService carrying the source URI and AUTOPLAY true; the
        // start id is 1 and no flags are set.
        Intent intent = new Intent("com.dorvitor.english.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.dorvitor.english.extra.FROM_URI", uri);
        intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the FileDownloader start the cache service asked for, on this thread. */
    private void runDownloader() {
        // The cache service must have asked for FileDownloader; its onHandleIntent runs here
        // synchronously, and idling the main looper then delivers the queued broadcasts.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FileDownloader.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Searches from the newest entry so a repeated action gives its latest broadcast; returns
        // null when none arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each round so
     * work finished off the test thread can reach the receiver; fails if still not done.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aTrackIsDownloadedIntoTheCacheAndDeleted() throws Exception {
        String uri = url("/lesson.mp3");
        send("DOWNLOAD", uri);
        runDownloader();

        // After the download, DOWNLOADED must carry back the URI and the AUTOPLAY flag. TO_PATH
        // must name a file holding exactly TRACK, and the service must report that path as cached
        // and DOWNLOADED.
        Intent downloaded = last("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra("com.dorvitor.english.extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra("com.dorvitor.english.extra.AUTOPLAY", false));
        File file = new File(downloaded.getStringExtra("com.dorvitor.english.extra.TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).getState());

        send("DELETE", uri);
        // Delete completes asynchronously, so the test waits for DELETED before checking that the
        // file is gone.
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aWebPageIsRefusedAndLeavesNoFile() throws Exception {
        String uri = url("/page.mp3");
        send("DOWNLOAD", uri);
        runDownloader();

        // The HTML reply must end in ERROR, with nothing cached and no file at the path the
        // service would have used.
        assertNotNull(last("ERROR"));
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndSoDoesTheCachedTrackLater() throws Exception {
        // A one-slot array lets the provider record the last source the shadow player loaded; each
        // source reports a 1000 ms duration and no preparation delay.
        DataSource[] loaded = new DataSource[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            loaded[0] = source;
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Intent bind = new Intent(app, AudioCacheService.class);
        // A bind to AudioCacheService is answered with this test's service binder, so the player
        // and the test drive the same cache instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Taking this start off the queue lets runDownloader find FileDownloader as the next
        // started service.
        shadowOf(app).getNextStartedService(); // the player's bind to the cache
        String uri = url("/lesson.mp3");
        player.setPlaylist(new Playlist("Test/playlist", "Test", "", "audio", "",
                Arrays.asList(new AudioItem(uri, "Lesson", "", TrackType.URL, "", "", ""))));
        player.play(0);
        assertEquals(DataSource.toDataSource(uri), loaded[0]); // not in the cache: it streams

        // With AUTOPLAY, finishing the download must switch playback to the cached file, so the
        // player is playing and no longer streaming.
        send("DOWNLOAD", uri);
        runDownloader();
        String file = last("DOWNLOADED").getStringExtra("com.dorvitor.english.extra.TO_PATH");
        assertEquals(DataSource.toDataSource(file), loaded[0]);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        player.stop();
        // Started again after a stop, the same URL must load the cached path, not the stream.
        player.play(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(file), loaded[0]);
        assertTrue(player.isPlaying());
    }
}
