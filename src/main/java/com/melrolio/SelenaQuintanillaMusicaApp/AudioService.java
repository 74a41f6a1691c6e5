package com.melrolio.SelenaQuintanillaMusicaApp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a section's playlist with a MediaPlayer. Screens bind to it to read its state and start it
 * with the actions below; it tells them what happens through local broadcasts. The playlist is the
 * screen's own instance, so both share one current index.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** The player's states; screens store the name and read it back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, which the playlist managers' hooks reach on the main thread. */
    private static AudioService running;

    /**
     * Tracks that failed one after another; the screens reset it before each play. Once every
     * track of the list has failed, the service stops skipping and stops.
     */
    public int errorCount;

    private final ServiceBinder binder = new ServiceBinder(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText;
    /** Whether a PLAY that waits for its playlist to load may start once the playlist arrives. */
    private boolean autoPlay;
    private String awaitedPlaylistId;
    private int awaitedIndex = -1;

    /**
     * A playlist manager has loaded this playlist from its saved file. A PLAY that waits for it
     * starts playing it, unless a screen has turned auto-play off since.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && playlist != null && service.autoPlay && playlist.id != null
                        && playlist.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.awaitedIndex);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded this playlist into a new one with the same id. Nothing waits
     * on an expansion: a waiting PLAY asks the manager to load the saved list, and that answer
     * comes through onPlaylistLoaded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        playerType = PodcastPreferences.getPlayerType(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playItem(playlist.next(Playlist.PlaylistTrigger.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playItem(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the given track. A PLAY for another playlist than the one held, such as the one that
     * AudioCacheService sends when a download completes, first asks that playlist's manager to load
     * it, and plays once onPlaylistLoaded hands it over.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                awaitedPlaylistId = null;
                broadcastError(e.getMessage());
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && currentItem == playlist.getItem(index)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playItem(playlist.getItem(index));
        }
    }

    /** Starts preparing an item; null, such as the end of a list that does not repeat, changes nothing. */
    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            } else {
                File copy = AudioCacheService.getOfflineCopy(this, item.uri);
                player.setDataSource(copy != null ? copy.getPath() : item.uri);
                streaming = copy == null;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed("Unable to play " + nowPlayingText + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        errorCount = 0;
        int resumeAt = currentItem.isDownloadable() ? AudioCacheService.getSavedPosition(currentItem.uri) : 0;
        if (resumeAt > 0) {
            mp.seekTo(resumeAt);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        savePosition(0);
        AudioItem next = playlist != null ? playlist.next(Playlist.PlaylistTrigger.AUTOMATIC) : null;
        if (next != null) {
            playItem(next);
        } else {
            releasePlayer();
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed("Unable to play " + nowPlayingText + " (error " + what + ", " + extra + ")");
        return true;
    }

    /**
     * Reports a track that cannot be played and moves on to the next one, until every track of the
     * list has failed in a row.
     */
    private void failed(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
        errorCount++;
        if (playlist != null && errorCount < playlist.size()) {
            playItem(playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            savePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (prepared) {
            savePosition(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Remote files resume where they stopped; AudioCacheService keeps the position. */
    private void savePosition(int position) {
        if (currentItem != null && currentItem.isDownloadable()) {
            AudioCacheService.savePosition(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the screen's own playlist instance; the player goes on with the track it has. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is loaded in the player, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the loaded track comes from the network rather than from the device. */
    public boolean isStreaming() {
        return streaming && (prepared || state == PlaybackState.Preparing);
    }

    /** The position in the loaded track in milliseconds, or -1 with none loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The loaded track's length in milliseconds, or -1 with none loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
