/*
 * Runs every screen against a two-track playlist, with a remote file at index 0 and a stream at
 * index 1. Before each test, an HTTP server starts on a free local port with one status page. The
 * playlist is built with the screen's full class name as id, saved under the screen's file name
 * and set on the host's player. After each test the server stops. open() builds the screen and
 * settles the host. The tests then pick a row's menu item through host.chooseForTrack, using
 * ScreenJobsTest's item constants.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The screens' jobs on remote items: a remote file and a live stream served by an HTTP server on
 * this machine. A test hands a screen its list as a saved playlist file, which a screen whose list
 * is expanded loads, and as the list the player already holds, which every screen takes over.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RemoteTracksTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio507638"}, {"Audio507643"}, {"Audio507654"},
                {"Audio507657"}, {"Audio507663"}, {"Audio507690"}, {"Audio508089"},
                {"Audio508091"}, {"Audio508095"}, {"Audio508371"}});
    }

    private final String screen;
    private HttpServer server;
    private String fileUrl;
    private String streamUrl;
    private AppHost host;

    public RemoteTracksTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void serveAndSaveTheList() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves one comma-separated status line; the info test expects 12 and 9 shown as listener
        // figures, 128 as the bitrate and the last field as the title.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Evening Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        fileUrl = base + "/far.wav";
        streamUrl = base + "/stream";
        host = new AppHost();
        // The id is the screen's full class name, while the folder uses its simple name plus
        // "/list".
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(getClass().getPackage().getName() + "." + screen, screen + "/list");
        list.addTracks(new String[] {fileUrl, streamUrl}, new String[] {"Far Tone", "Evening Radio"},
                new String[] {"A remote tone.", "A live stream."}, new String[] {"file", "stream"});
        Playlist remote = list.build();
        // Saved under the screen name plus "_playlist.json", the file a screen with an expanded
        // list loads.
        new Playlist.PlaylistLoader(remote).save(host.app, screen + "_playlist.json");
        // Also handed to the player, so every screen shows these two tracks whether or not it
        // loads the file.
        host.audio.get().setPlaylist(remote);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Activity open() throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Settling here loads the list and binds the rows before a test picks a track.
        host.settle();
        return activity;
    }

    private static String shown(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveStreamsInfoShowsItsStatus() throws Exception {
        Activity activity = open();
        host.chooseForTrack(activity, 1, ScreenJobsTest.TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(shown(info, R.id.title_text).contains("Evening Song"));
        String status = shown(info, R.id.shoutcast_text);
        // Passing status as the message prints the whole text if the check fails.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aRemoteFilesInfoShowsItsTagsAndItsShareCarriesItsUrl() throws Exception {
        // Keyed by the file URL with an empty header map, so the screen must open the retriever
        // with that same source for the album to come back.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fileUrl, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Album");
        Activity activity = open();
        host.chooseForTrack(activity, 0, ScreenJobsTest.TRACK_INFO);
        assertEquals("Far Album", shown(ShadowDialog.getLatestDialog(), R.id.album_text));

        host.chooseForTrack(activity, 0, ScreenJobsTest.SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share may start a chooser wrapping the send intent in EXTRA_INTENT, or the send intent
        // itself; either way the text must end with a space and the URL.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((send != null ? send : chooser).getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + fileUrl));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() throws Exception {
        // Storage is mounted and write permission granted, so the refusal can only come from the
        // track being a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = open();
        host.chooseForTrack(activity, 1, ScreenJobsTest.ALARM);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
