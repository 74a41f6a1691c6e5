/*
 * Tests AudioCacheService against an HttpServer on this machine, bound to a free port. /tone.wav
 * sends a fixed body. /slow.wav sends half its body, then blocks on a latch before sending the
 * rest, which keeps a download in progress for as long as a test needs. Each test starts the
 * service, reaches the instance through its binder and chooses a shared index and a section index
 * before sending download intents. Downloads finish on other threads, so outcomes are polled with
 * waitFor rather than read right after startCommand.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService asked as the screens ask it, against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Fixed bytes served by both handlers; the saved copy is compared with them byte for byte.
     */
    private static final byte[] TONE = "RIFF a short tone".getBytes();

    /**
     * Holds /slow.wav's handler after its first half; a single countDown frees every request
     * waiting on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.createContext("/slow.wav", exchange -> {
            // A length of 0 makes the server send the body in chunks, so the client learns the
            // size only when the body ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
                out.flush();
                // The wait is bounded at five seconds, so a test that never counts down does not
                // hold the handler forever.
                release.await(5, TimeUnit.SECONDS);
                out.write(TONE);
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the server's thread.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder holds the service weakly, but the controller keeps a strong reference, so
        // get() returns the running instance.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(null)).serviceRef.get();
        // A shared index and a section index are chosen before any request; one test later
        // switches the section file to act as another section.
        service.setSharedCacheFile("audio_cache.dat");
        service.setCacheFile("Audio507638_cache.dat");
    }

    @After
    public void stopServer() {
        // Counting down first frees any handler still waiting, so stopping the server does not
        // leave a thread blocked for up to five seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * Builds a download intent as a screen does; EXTRA_AUTOPLAY is true exactly when a
     * PendingIntent is given.
     */
    private void download(String uri, PendingIntent autoPlay) {
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds, then asserts once more so that a
     * timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadsARemoteTrackAndKeepsItInItsIndexes() throws Exception {
        String uri = base + "/tone.wav";
        download(uri, null);
        // DOWNLOADED is the sign that the background copy has finished.
        waitFor(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getLocalPath(item.fileName)).toPath()));

        // A second service instance pointed at the same section file must still see the item as
        // downloaded and DOWNLOADED.
        AudioCacheService reopened = Robolectric.buildService(AudioCacheService.class).create().get();
        reopened.setCacheFile("Audio507638_cache.dat");
        assertTrue(reopened.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, reopened.getCacheItem(uri).state);
    }

    @Test
    public void autoPlaySendsItsPlayIntentOnceTheCopyIsComplete() throws Exception {
        String uri = base + "/tone.wav";
        Intent play = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, app, AudioService.class);
        // The play intent is wrapped as a service PendingIntent with request code 3.
        download(uri, PendingIntent.getService(app, 3, play, 0));
        waitFor(() -> service.getCacheItem(uri).downloaded);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        // No second started service shows the play intent was sent just once.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void autoPlayAskedWhileTheSameCopyIsStillComingPlaysOnceItIsComplete() throws Exception {
        String slow = base + "/slow.wav";
        Intent play = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, app, AudioService.class);
        // The first request starts the slow transfer without autoplay; the second asks for the
        // same URI with autoplay while the first is blocked on the latch.
        download(slow, null);
        download(slow, PendingIntent.getService(app, 3, play, 0));
        // Releasing the latch lets the transfer finish; the autoplay asked during it must still be
        // sent.
        release.countDown();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aSectionShowsAndKeepsOnlyItsOwnStatesWhileAQueuedDownloadGoesOn() throws Exception {
        String uri = base + "/tone.wav";
        String slow = base + "/slow.wav";
        // PAUSED is recorded in the first section's index before the switch.
        service.setState(uri, CacheItem.CacheState.PAUSED);
        download(slow, null);
        // The section file is switched while /slow.wav is still downloading; the static
        // getCacheState must then report NONE for the first section's URI.
        service.setCacheFile("Audio507643_cache.dat");
        assertEquals(CacheItem.CacheState.NONE, AudioCacheService.getCacheState(uri));
        release.countDown();
        waitFor(() -> service.getCacheItem(slow).downloaded);
        // After the queued download completes, the second section's file must not contain the
        // first section's PAUSED state.
        assertFalse(new String(Files.readAllBytes(new File(app.getFilesDir(), "Audio507643_cache.dat").toPath())).contains("PAUSED"));
        service.setCacheFile("Audio507638_cache.dat");
        // Switching back brings PAUSED back, so each section file keeps its own states.
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheService.getCacheState(uri));
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndADeletedCopyIsGone() throws Exception {
        String slow = base + "/slow.wav";
        download(slow, null);
        // Cancelled while the handler is blocked; the latch is released afterwards and the fixed
        // 200 ms sleep gives the transfer time to wind down.
        service.cancelDownload(slow);
        release.countDown();
        Thread.sleep(200);
        assertEquals(CacheItem.CacheState.NONE, service.getCacheItem(slow).state);
        assertNull(AudioCacheService.getOfflineCopy(app, slow));

        String uri = base + "/tone.wav";
        download(uri, null);
        waitFor(() -> service.getCacheItem(uri).downloaded);
        // ACTION_DELETE for the same URI must remove the offline copy and clear the downloaded
        // flag.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 2);
        assertNull(AudioCacheService.getOfflineCopy(app, uri));
        assertFalse(service.getCacheItem(uri).downloaded);
    }

    @Test
    public void aDownloadThatFailsLeavesNoFile() throws Exception {
        // No context serves /missing.wav, so the server answers 404.
        String uri = base + "/missing.wav";
        download(uri, null);
        waitFor(() -> service.getCacheItem(uri).state == CacheItem.CacheState.NONE);
        assertFalse(service.getCacheItem(uri).downloaded);
        assertNull(AudioCacheService.getOfflineCopy(app, uri));
        // The cache folder is the parent of any local path; it must be empty, so a failed download
        // leaves no partial file behind.
        assertFalse(new File(service.getLocalPath("x")).getParentFile().list().length > 0);
    }

    @Test
    public void audioServicePlaysTheCopyAndResumesWhereItStopped() throws Exception {
        String uri = base + "/tone.wav";
        download(uri, null);
        waitFor(() -> service.getCacheItem(uri).downloaded);
        // Every prepared player reports 3000 ms, so seeks and saved positions can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // A one-track "file" playlist with no folder; once the copy exists, playback must come
        // from it, so isStreaming is false.
        Playlist playlist = new Playlist.PlaylistExpander("remote", null).addTracks(new String[] {uri},
                new String[] {"Remote"}, new String[] {""}, new String[] {"file"}).build();
        player.get().setPlaylist(playlist);
        Intent play = new Intent(player.get().getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        player.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isPlaying());
        assertFalse(player.get().isStreaming());

        player.get().seekTo(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping after a seek to 1200 saves the position in the cache item; the window up to
        // 1300 allows for time passing in between.
        player.withIntent(new Intent(player.get().getStopAction())).startCommand(0, 2);
        int stoppedAt = service.getCacheItem(uri).position;
        assertTrue(stoppedAt >= 1200 && stoppedAt < 1300);
        // Playing the same track again must resume within 100 ms of the saved position.
        player.withIntent(play).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Math.abs(player.get().getCurrentPosition() - stoppedAt) < 100);
    }
}
