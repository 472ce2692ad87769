/*
 * Runs the two track-info background tasks against controlled inputs: tags registered for an asset
 * file's descriptor range, and a status page served by a local HTTP server. Each task reports
 * through a callback that stores its result in a one-element array. finish waits for the task and
 * then drains the main looper, so that callback has run before the assertions. An activity's
 * describeItem method is also reached through reflection.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info from a tagged asset file and from a stream server's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * One-element arrays let the callbacks, which can only capture effectively final variables,
     * hand their results back to the test.
     */
    private final TrackMetadata[] metadata = new TrackMetadata[1];
    private final StreamInfo[] streamInfo = new StreamInfo[1];

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void finish(AsyncTask task) throws Exception {
        // Waits at most 10 seconds for the background work, then idles the main looper so the
        // result delivered there reaches the callback.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves page with the given HTTP status at /7.html on a loopback port; returns a stream URL there. */
    private String serveStatusPage(final int status, String page) throws Exception {
        final byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
        // Port 0 lets the system choose a free loopback port. The server is kept in a field so the
        // after-test hook can stop it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned stream URL does not name /7.html. The task must derive the status page from
        // it for these tests to read the served body.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void assetTrackTagsComeFromTheFile() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/sample1.wav");
        // The tags are keyed on this descriptor, offset and length, the same values the task
        // receives through afd, so a lookup from afd finds them.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Lesson one");
        // No artist tag: the album artist stands in.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Teacher");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "English Course");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");

        MetadataRetrieverTask task = new MetadataRetrieverTask(m -> metadata[0] = m);
        task.execute(afd);
        finish(task);

        assertEquals("Lesson one", metadata[0].getTitle());
        assertEquals("The Teacher", metadata[0].getArtist());
        assertEquals("English Course", metadata[0].getAlbum());
        assertEquals("2013", metadata[0].getYear());
        // No genre tag was registered, so the genre comes back as the empty string rather than
        // null.
        assertEquals("", metadata[0].getGenre());
    }

    @Test
    public void liveStreamInfoComesFromTheStatusPage() throws Exception {
        // The body's fields map in order to current 3, status 1, peak 9, max 100, unique 5 and
        // bitrate 128. The title keeps its own comma, so the split stops after six fields.
        String url = serveStatusPage(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,9,100,5,128,Talk, part 2</body></html>");

        RemoteTrackInfoTask task = new RemoteTrackInfoTask(info -> streamInfo[0] = info);
        task.execute(url);
        finish(task);

        StreamInfo info = streamInfo[0];
        assertEquals(3, info.getCurrentListeners());
        assertEquals(1, info.getStatus());
        assertEquals(9, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(5, info.getUniqueListeners());
        assertEquals(128, info.getBitrate());
        assertEquals("Talk, part 2", info.getSongTitle());
    }

    @Test
    public void aStatusPageErrorGivesTheEmptyInfo() throws Exception {
        String url = serveStatusPage(404, "not here");

        RemoteTrackInfoTask task = new RemoteTrackInfoTask(info -> streamInfo[0] = info);
        task.execute(url);
        finish(task);

        // assertSame requires the very same empty instance for the 404 page, not just an equal
        // one.
        assertSame(StreamInfo.empty(), streamInfo[0]);
    }

    @Test
    public void aTracksDescribeTextNamesEachOfItsTags() throws Exception {
        Method describe = Audio63495.class.getDeclaredMethod("describeItem", AudioItem.class);
        describe.setAccessible(true);
        AudioItem item = new AudioItem("lesson1.mp3", "Lesson one", "", TrackType.ASSET, "English Course", "The Teacher", "2013");

        // The activity is only built, not created, so the description is computed without running
        // its lifecycle. The text orders title, then artist, year and album.
        assertEquals("Listening to Lesson one (The Teacher, 2013, English Course)",
                describe.invoke(Robolectric.buildActivity(Audio63495.class).get(), item));
    }
}
