/*
 * Runs each track-info task on one input and records, in arrival order, what reaches its
 * callbacks. The tag readers deliver TrackInfo objects; the live-stream status fetch delivers
 * ItemResult objects or "url code" strings. Before each test a local HTTP server starts and
 * answers /7.html with whatever page holds at request time, or 404 when page is empty. run() waits
 * for the background work, then idles the main looper so the result callbacks fire before the
 * asserts.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The track-info tasks, each run on its own input as a screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Everything the callbacks receive, in order. Null entries are kept, which the broken-file
     * check relies on.
     */
    private final List<Object> delivered = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Body served at /7.html. Tests set it before running a status task, and an empty string makes
     * the server answer 404 with no body.
     */
    private String page;

    /**
     * Tag readers hand over a TrackInfo, or null when the file cannot be read.
     */
    private final TrackInfoCallback tags = info -> delivered.add(info);
    private final MetadataFetchTask.ResultCallback status = new MetadataFetchTask.ResultCallback() {
        @Override
        public void onResult(ItemResult result) {
            delivered.add(result);
        }

        @Override
        public void onError(String url, int code) {
            // Errors are recorded as the URL and code joined by a space, e.g. base + "/stream -1",
            // so one string comparison checks both.
            delivered.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // Length -1 tells HttpServer that no body follows. For an empty page the body array is
            // empty, so the write adds nothing.
            exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, page.isEmpty() ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P, ?> task, P... input) throws Exception {
        // get() blocks until the background step finishes, but the result callback is posted to
        // the main looper. Idling the looper afterwards is what delivers it.
        task.execute(input).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsAnAssetTracksTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio507638/playlist_948066_456237_507638/tone_1.wav");
        // The key is built from the same descriptor, offset and length the task is given, so the
        // registered tags match its data source.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetTrackInfoTask(tags), file);
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Tone Band", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void readsARemoteFilesTagsOrNoneWhenItCannotBeRead() throws Exception {
        String url = base + "/tone.mp3";
        // A URL data source with an empty header map. The task must open the URL the same way for
        // these tags to match.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Band");
        run(new StreamTrackInfoTask(tags), url);
        assertEquals("Remote Tone", ((TrackInfo) delivered.get(0)).title);
        assertEquals("Far Band", ((TrackInfo) delivered.get(0)).artist);

        String broken = base + "/broken.mp3";
        // Registering an exception makes reading this URL throw. The task must then deliver null
        // rather than fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        run(new StreamTrackInfoTask(tags), broken);
        assertNull(delivered.get(1));
    }

    @Test
    public void readsALiveStreamsStatusOnlineAndOffline() throws Exception {
        // The status fields are comma-separated: 12 current listeners, status 1, peak 40, max 100,
        // unique 9, bitrate 128. Everything after the sixth comma is the title, commas included.
        page = "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>";
        run(new MetadataFetchTask(status), base + "/stream");
        ItemResult online = (ItemResult) delivered.get(0);
        assertEquals(1, online.status);
        assertEquals(12, online.currentListeners);
        assertEquals(40, online.peakListeners);
        assertEquals(100, online.maxListeners);
        assertEquals(9, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Song, with a comma", online.getSongTitle());

        // Upper-case tags still parse. Status 0 and an empty field after the last comma give an
        // empty title.
        page = "<HTML><BODY>0,0,40,100,0,0,</BODY></HTML>";
        run(new MetadataFetchTask(status), base + "/stream");
        assertEquals(0, ((ItemResult) delivered.get(1)).status);
        assertEquals("", ((ItemResult) delivered.get(1)).getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusGivesItsCodeAndNoStatus() throws Exception {
        // A body without the comma-separated fields gives onError with code -1. onResult is then
        // still called, with the shared empty ItemResult.
        page = "<html><body>Welcome</body></html>";
        run(new MetadataFetchTask(status), base + "/stream");
        assertEquals(base + "/stream -1", delivered.get(0));
        assertSame(ItemResult.empty(), delivered.get(1));

        // An empty page makes the server send 404, which the task reports as code -3, followed by
        // the same empty result.
        page = "";
        run(new MetadataFetchTask(status), base + "/stream");
        assertEquals(base + "/stream -3", delivered.get(2));
        assertSame(ItemResult.empty(), delivered.get(3));
    }

    @Test
    public void aCancelledTaskCallsNobodyBack() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Song</body></html>";
        MetadataFetchTask task = new MetadataFetchTask(status);
        // The task is cancelled right after it starts, so its result must not reach either
        // callback.
        task.execute(base + "/stream");
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives the background thread time to finish, and the second idle runs anything
        // it posted, so a late callback would show up in delivered.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertTrue(delivered.isEmpty());
    }
}
