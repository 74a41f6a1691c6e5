/*
 * Drives AudioService through start intents and its binder, recording every local broadcast it
 * sends and the state names those broadcasts carry. The Audio507638 section's asset tracks are
 * played, with every player reporting 3000 ms. Each step sends an intent with startCommand and
 * then idles the main looper, so preparation and broadcasts have run before the assertions. A
 * create listener keeps the newest ShadowMediaPlayer, through which tests fire the end of a track.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** AudioService driven as a screen drives it: start intents, the binder and local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The asset folder the section's tracks open under; the playlists built inside tests reuse it
     * so their asset names resolve the same way.
     */
    private static final String SECTION_FOLDER = "Audio507638/playlist_948066_456237_507638";

    /**
     * EXTRA_STATE values in the order they arrive, so a test can assert whole state sequences.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void startAndBind() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each new player replaces lastPlayer, so completeTrack acts on the player of the track
        // now loaded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        // The filter lists the five broadcast actions under the service's broadcast prefix; any
        // other action is not recorded.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.hasExtra(AudioService.EXTRA_STATE)) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);

        Intent start = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, app, AudioService.class);
        // The service is created with the START intent and reached through its binder's weak
        // reference, which stays valid because the controller holds the service.
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        playlist = sectionPlaylist();
        service.setPlaylist(playlist);
    }

    private Playlist sectionPlaylist() {
        // Files, titles, descriptions and types come from the section's resource arrays; id and
        // folder are then set so that assets open under SECTION_FOLDER.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio507638_track_files, R.array.Audio507638_track_titles,
                R.array.Audio507638_track_descriptions, R.array.Audio507638_track_types);
        expander.id = "Audio507638";
        expander.folder = SECTION_FOLDER;
        return expander.build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves out EXTRA_TRACK_INDEX, as pause, stop, next and previous are
        // sent.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the posted preparation and broadcasts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String name) {
        // Searches from the newest entry, so the latest broadcast of a kind is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    private void completeTrack() {
        // Fires the current player's completion listener, as the end of a track would, then idles
        // so the service's response runs.
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnAssetTrackOfASection() {
        send(service.getPlayAction(), 1);
        // One play gives exactly Preparing then Playing; index 1 is the second track, "Second
        // Tone".
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Second Tone", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals("Second Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(3000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        // Resuming after a pause goes straight to Playing, with no second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After a stop the service is not prepared and reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        // From the last track with repeat off, next stays on "Third Tone"; with ALL_TRACKS it
        // wraps to the first, and previous from the first wraps back to the last.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("Third Tone", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("First Tone", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Third Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackRepeatsItOrMovesOnOrStops() {
        // ONE_TRACK replays the same track when it completes; with OFF, completing track 1 moves
        // on to track 2, and completing the last track stops.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        completeTrack();
        assertEquals("Third Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        completeTrack();
        assertEquals("Third Tone", service.getCurrentItem().title);
        completeTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteFilePlayedToTheEndStartsOverNextTime() {
        // An AudioCacheService is created before the remote file plays, since its saved position
        // is read from the cache.
        Robolectric.buildService(AudioCacheService.class).create();
        String uri = "http://localhost/far.mp3";
        service.setPlaylist(new Playlist.PlaylistExpander("remote", SECTION_FOLDER).addTracks(new String[] {uri},
                new String[] {"Far"}, new String[] {""}, new String[] {"file"}).build());
        send(service.getPlayAction(), 0);
        // Seeking to 2900 of 3000 ms and then completing must save position 0, not 2900, so the
        // next play starts from the beginning.
        service.seekTo(2900);
        shadowOf(Looper.getMainLooper()).idle();
        completeTrack();
        assertTrue(service.isStopped());
        assertEquals(0, AudioCacheService.getSavedPosition(uri));
    }

    @Test
    public void seeksAndReportsThePosition() {
        send(service.getPlayAction(), 0);
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The POSITION_CHANGED broadcast carries the requested 1500; the position read back may
        // have moved up to 100 ms further.
        assertEquals(1500, lastBroadcast("POSITION_CHANGED").getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        assertTrue(service.getCurrentPosition() >= 1500 && service.getCurrentPosition() < 1600);
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndSkipped() {
        // "missing.wav" is not in the folder: the service must broadcast an error naming
        // "Missing", move on to "Present" and play it, with errorCount back at 0 after that
        // success.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("broken", SECTION_FOLDER);
        Playlist broken = expander.addTracks(new String[] {"missing.wav", "tone_1.wav"}, new String[] {"Missing", "Present"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        service.setPlaylist(broken);
        send(service.getPlayAction(), 0);
        assertTrue(lastBroadcast("ERROR").getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("Missing"));
        assertEquals("Present", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(0, service.errorCount);
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        Playlist saved = sectionPlaylist();
        // The section playlist is saved to JSON and the service's playlist cleared, so the play
        // intent names a playlist the service does not hold.
        new Playlist.PlaylistLoader(saved).save(app, "Audio507638_playlist.json");
        service.setPlaylist(null);
        Intent load = Audio507638_PlaylistManager.createLoadIntent(app, "Audio507638_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio507638")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, 0));
        // For a playlist it does not hold, the service stays stopped and fires the load
        // PendingIntent instead of playing.
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        // The started manager intent is run by hand; once it loads the playlist, the service plays
        // the requested track 2, "Third Tone".
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio507638_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio507638", service.getPlaylist().id);
        assertEquals("Third Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
