/*
 * Drives SetRingtoneService directly as an intent service and checks each outcome three ways: the
 * local broadcasts it sends, the default sound URIs RingtoneManager then reports, and the
 * MediaStore writes Robolectric's content resolver records. set() builds a request from a track,
 * the fixed asset folder and a sound type. It runs the service's handler on the test thread,
 * drains the main looper so the broadcasts arrive, and returns the latest one. The tracks cover a
 * bundled asset, a remote file served by a local HTTP server, and inputs that must fail.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Asset folder sent with every request. Its tone_1.wav is the asset the tests set.
     */
    private static final String FOLDER = "Audio507638/playlist_948066_456237_507638";

    /**
     * Filled by the receiver in arrival order, so the last element is the newest result.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // Only the success and error actions are registered, so no other broadcast lands in
        // received.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the service's work synchronously on the test thread, so the work is
        // done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before
        // received is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If no broadcast has arrived at all, index -1 throws IndexOutOfBoundsException.
        return received.get(received.size() - 1);
    }

    @Test
    public void setsAnAssetTrackAsEachKindOfSound() {
        AudioItem tone = new AudioItem("tone_1.wav", "First Tone", "", AudioItem.TrackType.ASSET);
        // Sets the same asset as each of the three kinds in turn. The error message extra serves
        // as the assertion message, so a failure shows the service's reason.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Intent result = set(tone, type);
            assertEquals(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(sound);
        }
        // A set of the three URIs with size 3 shows each kind got its own entry, not a shared one.
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))).size());
    }

    @Test
    public void aRemoteFileWithoutAnOfflineCopyIsFetchedFromItsUrl() throws Exception {
        byte[] tone = "RIFF a remote tone".getBytes();
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/far.wav", exchange -> {
            // Replies 200 with the exact body length, so the whole tone can be read.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        // The new service's resolver numbers its first MediaStore row 1.
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Whatever the service writes to that row's stream is captured in saved, so it can be
        // compared with what the server sent.
        resolver.registerOutputStream(expected, saved);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/far.wav";
            Intent result = set(new AudioItem(url, "Far Tone", "", AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_ALARM);
            assertEquals(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        } finally {
            // Stopping the server in finally frees the port even when the assertion fails.
            server.stop(0);
        }
        // The alarm default must point at the inserted row, and that row must hold exactly the
        // served bytes.
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertArrayEquals(tone, saved.toByteArray());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // The last insert must place the file under the alarms directory through RELATIVE_PATH.
        assertEquals(Environment.DIRECTORY_ALARMS, inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void aTrackWithoutAFileOrALiveStreamGivesAnError() {
        // For an asset name the folder does not hold, the service must answer with BROADCAST_ERROR
        // and a message.
        Intent missing = set(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, missing.getAction());
        assertNotNull(missing.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

        // The test expects the fetch from this address to fail, so the service must send an error
        // and set no sound.
        Intent remote = set(new AudioItem("http://127.0.0.1:9/tone.wav", "Remote", "", AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, remote.getAction());

        // A live stream must also end in BROADCAST_ERROR.
        Intent stream = set(new AudioItem("http://127.0.0.1:9/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, stream.getAction());
    }
}
