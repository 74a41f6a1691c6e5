/*
 * Shows one playlist as a scrolling track list with playback controls, and drives playback through
 * a bound AudioService and cached copies through a bound AudioCacheService. The playlist either
 * comes from Audio508089_PlaylistManager, through load and expand intents answered by local
 * broadcasts, or is built straight from resource arrays when it is not expandable. onStart binds
 * both services and registers the broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so every UI update from the services happens between those two calls. Shuffle and repeat
 * modes are stored in shared preferences and pushed to both the local list and the service's list.
 * Context menu actions pass through a write-settings step and then a storage-permission step
 * before a track goes to SetRingtoneService, with pendingRequestCode and pendingTrackIndex
 * carrying the request across those screens.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio508089 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
         * reports on, and unregistered in onStop. It receives results only while the activity is
         * between those two calls.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
    /**
     * Handles the replies of Audio508089_PlaylistManager. LOADED and EXPANDED both swap in the
     * manager's current playlist while keeping the repeat and shuffle modes the user chose.
     * NOT_LOADED falls back to rebuilding the list from resources, whose answer comes back as
     * EXPANDED or as ERROR. Only the LOADED path saves the list and refreshes the playback
     * controls. The EXPANDED path stops the refresh spinner instead, because the expand intent
     * already asked the manager to save afterwards.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. It is also true when the service holds no playlist yet,
                // so a fresh service adopts the new list. It is false when no service is bound.
                boolean samePlaylist = Audio508089.this.audioService != null && (Audio508089.this.audioService.getPlaylist() == null || Audio508089.this.audioService.getPlaylist().isSamePlaylist(Audio508089.this.playlist));
                // Both modes come from preferences (see getRepeatMode) and are copied onto the new
                // list, so modes stored in the loaded file never override the user's current
                // choice.
                Playlist.RepeatMode currentRepeat = Audio508089.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffle = Audio508089.this.getShuffleMode();
                Playlist newPlaylist = Audio508089_PlaylistManager.getCurrentPlaylist();
                // A null result from getCurrentPlaylist() leaves the current list, the UI and the
                // service untouched.
                if (newPlaylist != null) {
                    Audio508089.this.playlist = newPlaylist;
                    Audio508089.this.playlist.repeatMode = currentRepeat;
                    Audio508089.this.playlist.shuffleMode = currentShuffle;
                    // Runs before refreshTrackList so the new list already carries the service's
                    // current index when the adapter redraws. refreshTrackList may also start a
                    // pending autoplay track.
                    Audio508089.this.syncServicePlaylist(Audio508089.this.playlist);
                    Audio508089.this.refreshTrackList();
                    Audio508089.this.updateShuffleIcon(Audio508089.this.getShuffleMode());
                    Audio508089.this.updateRepeatIcon(Audio508089.this.getRepeatMode());
                    Audio508089.this.savePlaylist();
                    if (samePlaylist) {
                        Audio508089.this.audioService.setPlaylist(Audio508089.this.playlist);
                        Audio508089.this.audioService.errorCount = 0;
                    }
                    Audio508089.this.updatePlaybackUi();
                    // When the service is paused on this same list, the elapsed time starts
                    // blinking here, just as the Paused state broadcast and onServiceConnected do.
                    if (Audio508089.this.audioService != null && Audio508089.this.isCurrentPlaylistPlaying()) {
                        if (Audio508089.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio508089.this.titleBlinker != null) {
                                Audio508089.this.titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Neither a saved nor a fresh playlist file could be used, so the list is rebuilt
                // from the resource arrays. expandPlaylist also starts the refresh spinner.
                Audio508089.this.expandPlaylist();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch. savePlaylist is not called because the expand intent
                // set SAVE_AFTER_EXPANDING, and updatePlaybackUi is not called either.
                boolean samePlaylist2 = Audio508089.this.audioService != null && (Audio508089.this.audioService.getPlaylist() == null || Audio508089.this.audioService.getPlaylist().isSamePlaylist(Audio508089.this.playlist));
                Playlist.RepeatMode currentRepeat2 = Audio508089.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffle2 = Audio508089.this.getShuffleMode();
                Playlist newPlaylist2 = Audio508089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist2 != null) {
                    Audio508089.this.playlist = newPlaylist2;
                    Audio508089.this.playlist.repeatMode = currentRepeat2;
                    Audio508089.this.playlist.shuffleMode = currentShuffle2;
                    Audio508089.this.syncServicePlaylist(Audio508089.this.playlist);
                    Audio508089.this.refreshTrackList();
                    Audio508089.this.updateShuffleIcon(Audio508089.this.getShuffleMode());
                    Audio508089.this.updateRepeatIcon(Audio508089.this.getRepeatMode());
                    if (samePlaylist2) {
                        Audio508089.this.audioService.setPlaylist(Audio508089.this.playlist);
                        Audio508089.this.audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist always stops on this reply.
                Audio508089.this.stopRefreshAnimation();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra holds the name of a PlaylistStatus constant, and valueOf
                    // throws IllegalArgumentException for an unknown name. Only ERROR_EXPANDING
                    // has a visible effect: it stops the spinner, which would otherwise keep
                    // running with no EXPANDED reply to end it.
                    String s = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS");
                    if (s != null) {
                        switch (PlaylistStatus.valueOf(s)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio508089.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Turns AudioService broadcasts into UI changes. Every action is dropped unless
     * isCurrentPlaylistPlaying is true, so a service playing another list leaves this screen
     * untouched. STATE_CHANGED drives the buttons, the blink and the progress. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the title line. TRACK_CHANGED is
     * matched but has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio508089.this.isCurrentPlaylistPlaying()) {
                if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE carries the name of a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw. The PLAYER_TYPE extra is read, but its value is
                    // not used.
                    String stateName = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE");
                    intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // While the service prepares, the title switches to the service's text and
                        // the pause button shows ahead of playback (updatePlayPauseButtons also
                        // checks the list). Progress and elapsed time reset to zero.
                        case Preparing:
                            if (Audio508089.this.audioService != null) {
                                Audio508089.this.setTrackTitle(Audio508089.this.audioService.getNowPlayingText());
                            }
                            Audio508089.this.updatePlayPauseButtons(true);
                            Audio508089.this.stopTitleBlink();
                            if (Audio508089.this.progressBar != null) {
                                Audio508089.this.progressBar.setProgress(0);
                            }
                            Audio508089.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            Audio508089.this.updatePlaybackUi();
                            Audio508089.this.updatePlayPauseButtons(true);
                            Audio508089.this.stopTitleBlink();
                            break;
                        // progressBar is set to null in onStop, so it is looked up again here
                        // before being reset to zero.
                        case Stopped:
                            if (Audio508089.this.progressBar == null) {
                                Audio508089.this.progressBar = (SeekBar) Audio508089.this.findViewById(R.id.seekbar);
                            }
                            if (Audio508089.this.progressBar != null) {
                                Audio508089.this.progressBar.setProgress(0);
                            }
                            Audio508089.this.setCurrentTime("0:00");
                            Audio508089.this.updatePlayPauseButtons(false);
                            Audio508089.this.stopTitleBlink();
                            if (Audio508089.this.statusText != null) {
                                // A title that already shows the no_track text is kept; any other
                                // title is cleared. When statusText is null the title is left
                                // alone.
                                if (!Audio508089.this.statusText.equals(Audio508089.this.getString(R.string.no_track))) {
                                    Audio508089.this.setTrackTitle("");
                                    break;
                                }
                            }
                            break;
                        // A pause shows the play button and starts the elapsed-time blink;
                        // stopTitleBlink ends it on the next Preparing, Playing or Stopped state.
                        case Paused:
                            Audio508089.this.updatePlayPauseButtons(false);
                            if (Audio508089.this.titleBlinker != null) {
                                Audio508089.this.titleBlinker.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change every row is redrawn, so per-row indicators follow
                    // the new state. trackList is assigned in onCreate before the receivers exist.
                    RecyclerView.Adapter adapter = Audio508089.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio508089.this.progressBar != null) {
                        // The position uses the same units as getCurrentPosition and getDuration,
                        // which sets the seek bar maximum. A missing extra gives 0, which
                        // TimeFormatter renders as the start time.
                        int position = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);
                        Audio508089.this.progressBar.setProgress(position);
                        Audio508089.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes the no_track string. Non-empty text is blanked
                    // while the service is stopped, unless the title already shows no_track. For
                    // example, with the service stopped, a title "Song A" and new text "Song B",
                    // the title becomes "".
                    String text = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio508089.this.audioService != null) {
                            if (Audio508089.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (Audio508089.this.statusText != null) {
                                    if (!Audio508089.this.statusText.equals(Audio508089.this.getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                        }
                    } else {
                        text = Audio508089.this.getString(R.string.no_track);
                    }
                    Audio508089.this.setTrackTitle(text);
                } else if (!"com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio508089.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }
    /**
     * Reconciles the AudioCacheService record of each track with the files on disk and with
     * AudioService's current track and state. onServiceConnected of cacheConnection creates it,
     * sets activity before execute, and stores it so onStop can cancel it. doInBackground returns
     * Boolean.TRUE when any record changed, and onPostExecute redraws the list only in that case.
     * isCancelled is checked before each track, so a cancel stops the loop at the next row.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio508089 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            Boolean dataChanged = Boolean.FALSE;
            // Without a playlist or a cache service nothing is reconciled, and FALSE is returned,
            // so the list is not redrawn.
            if (playlist == null || activity.audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // Both network answers are taken once before the loop, so every track is judged
                // against the same conditions. For example, with cacheAvailable false, every
                // downloaded flag is cleared on this pass.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item is compared only when the service plays this
                    // playlist. Otherwise AudioItem.empty() stands in, so no row matches.
                    AudioItem currentTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded item keeps the flag only while cached copies are
                                // available and its file is present; otherwise the flag is cleared.
                                // A finished download not yet flagged is promoted under the same
                                // condition, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = Boolean.TRUE;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = Boolean.TRUE;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When downloads may restart, a queued download of a downloadable,
                                // non-live item is requested again.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = Boolean.TRUE;
                                }
                            }
                            // This runs whether or not contains returned true, so the service's
                            // current track gets its live state in any case: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other service state the
                            // record is left as it is.
                            if (samePlaylist && isSameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = Boolean.TRUE;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = Boolean.TRUE;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are reconciled; playback
                    // states are not touched.
                    int trackCount = playlist.size();
                    for (int i2 = 0; i2 < trackCount; i2++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i2);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged download whose file is still present is skipped with
                                // continue, so it does not count as a change.
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records in any state other than downloaded or DOWNLOADED
                                    // need no reconciling here and are skipped without marking a
                                    // change.
                                    continue;
                                }
                                dataChanged = Boolean.TRUE;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task, or an activity
            // whose trackList is gone, skips the redraw.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy. Most methods
     * test it for null before use.
     */
    private AudioService audioService;
    /**
     * The last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether to keep or replace the title, and it is saved under "StatusText".
     */
    private String statusText;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The list shown by the adapter. It is replaced by manager broadcasts and by the service's own
     * instance on connection when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager can expand. It decides whether
     * onCreate loads through the manager and whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
     * the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records that the spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is known.
     */
    private boolean refreshAnimating;
    private boolean retainingConfig;
    /**
     * serviceBound is set only in onServiceConnected. serviceBindRequested is set when bindService
     * is called, which stops onStart from binding twice before the connection arrives. onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private Toast toast = null;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    /**
     * These flags gate the matching context-menu entries and their handlers in
     * onContextItemSelected. shareMenuEnabled gates the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Tint colours for the controls. applyThemeColors replaces both. This starting value stays
     * only when applyThemeColors gets -1 and the theme has no toolbar_theme attribute.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private MenuItem refreshMenuItem;
    /**
     * Flipped by titleBlinker on each tick, so the elapsed time alternates between shown and
     * hidden.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on its thread, and used to post dialog work from the metadata
     * callbacks back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 when there is none. It is consumed
     * once, in refreshTrackList or in onServiceConnected, whichever runs with both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Connection to AudioService, bound with BIND_AUTO_CREATE from onStart and
     * playTrackAt.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service. The null checks
            // below allow for get() returning null.
            Audio508089.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio508089.this.serviceBound = true;
            Audio508089.this.updatePlaybackUi();
            if (Audio508089.this.audioService != null && Audio508089.this.isCurrentPlaylistPlaying()
                    && Audio508089.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio508089.this.titleBlinker != null) {
                    Audio508089.this.titleBlinker.start();
                }
            }
            // A service already holding the same non-empty playlist is not overwritten. Instead
            // the activity takes the service's instance, so both share one current index and
            // order. A service playing a different non-empty list is left alone. An empty or
            // missing service list is replaced with this activity's list.
            if (Audio508089.this.playlist != null && Audio508089.this.audioService != null) {
                Playlist servicePlaylist = Audio508089.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio508089.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio508089.this.playlist = servicePlaylist;
                        Audio508089.this.audioService.errorCount = 0;
                        Audio508089.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio508089.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio508089.this.audioService.setPlaylist(Audio508089.this.playlist);
                    Audio508089.this.audioService.errorCount = 0;
                    Audio508089.this.audioService.setAutoPlay(false);
                }
                // Pending autoplay is started once the service is known. An explicit track index
                // wins over the pending start at track 0, and each request is cleared after use so
                // it cannot run twice.
                if (Audio508089.this.autoPlayTrack >= 0) {
                    Audio508089.this.playTrackAt(Audio508089.this.autoPlayTrack);
                    Audio508089.this.autoPlayTrack = -1;
                    Audio508089.this.autoPlayPending = false;
                } else if (Audio508089.this.autoPlayPending) {
                    Audio508089.this.playTrackAt(0);
                    Audio508089.this.autoPlayPending = false;
                }
            }
            Audio508089.this.updateShuffleIcon(Audio508089.this.getShuffleMode());
            Audio508089.this.updateRepeatIcon(Audio508089.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio508089.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * On each connection the cache service gets its shared and per-activity record file names
     * before the sync task is started against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio508089.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio508089.this.cacheServiceBound = true;
            Audio508089.this.audioCacheService.setSharedCacheFile("audio_cache.dat");
            Audio508089.this.audioCacheService.setCacheFile("Audio508089_cache.dat");
            // With the cache service bound, its records are reconciled with the playlist.
            CacheSyncTask task = new CacheSyncTask();
            task.activity = Audio508089.this;
            Audio508089.this.cacheSyncTask = task;
            task.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio508089.this.cacheServiceBound = false;
            Audio508089.this.pendingTask = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    // Blinks the elapsed time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so successive ticks alternate
            // visible and invisible. stopTitleBlink forces the view back to VISIBLE.
            if (Audio508089.this.currentTimeView != null) {
                Audio508089.this.currentTimeView.setVisibility(Audio508089.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                Audio508089.this.titleVisible = !Audio508089.this.titleVisible;
            }
        }
    });
    private View trackInfoView;
    /**
     * The track-info fields hold the contents of dialog 2, so the dialog can be rebuilt after
     * recreation from onSaveInstanceState. pendingTrackInfoItem is the item whose info is being
     * fetched while progress dialog 3 is up, and metadataTask is the running fetch that cancelling
     * dialog 3 or onDestroy cancels.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask metadataTask;
    /**
     * Saved and restored under "LastBad7Html". isNewBadHtml treats a uri equal to it as not new,
     * which makes onPrepareDialog send a live stream straight to fetchTrackInfo with an empty
     * result instead of fetching.
     */
    volatile String lastBadHtml;
    private Playlist.PlaylistLoader pendingTask;
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Runs on the seek bar's message queue and posts itself again every 1000 ms only while the
     * service reports playing, so the updates stop by themselves after a pause or stop. A position
     * of -1 is written to the seek bar as is, while the time text shows "0:00". updatePlaybackUi
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio508089.this.audioService != null) {
                if (Audio508089.this.progressBar != null) {
                    int position = Audio508089.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio508089.this.progressBar.setProgress(position);
                        Audio508089.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio508089.this.progressBar.setProgress(position);
                        Audio508089.this.setCurrentTime("0:00");
                    }
                    if (Audio508089.this.audioService.isPlaying()) {
                        Audio508089.this.progressBar.postDelayed(Audio508089.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm, which setAsSound
     * receives as sound types 1, 2 and 4. -1 means nothing is pending. Both values are kept across
     * the write-settings screen and the permission dialog, and are cleared when the flow ends or
     * is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * -1 until onCreate resolves it; it is passed to AppConfig.getAppName for the fallback share
     * text.
     */
    int appNameId = -1;
    /**
     * Last toolbar background reported to onToolbarSwatchReady, and applied to the controls bar.
     */
    private int toolbarColor;

    /**
     * Builds the share text for one track through the listening_to format. With title T, artist
     * Ar, album Al and year Yr, the inserted part is "T (Ar, Al, Yr)". With only an album it is "T
     * (Al)", and with no metadata just "T". A remote track gets a space and its uri appended.
     * Without a title the uri alone is used. A null item or empty uri inserts an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String artist = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist2 = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean useArtist = artist2 != null && artist2.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // title and metadataText serve as accumulators. By the end, title holds the full
                // label, such as "T (Ar, Al, Yr)", and the parenthesis is opened only when at
                // least one field is present.
                if (useArtist || useAlbum || useYear) {
                    String metadataText = title + " (";
                    if (useArtist) {
                        title = metadataText + artist2;
                        if (useAlbum) {
                            metadataText = title + ", " + album;
                        } else {
                            metadataText = title;
                        }
                        if (useYear) {
                            metadataText += ", " + year;
                        }
                    } else if (useAlbum) {
                        metadataText += album;
                        if (useYear) {
                            metadataText += ", " + year;
                        }
                    } else {
                        if (useYear) {
                            metadataText += year;
                        }
                    }
                    title = metadataText + ")";
                }
                // artist holds the text that is inserted into listening_to, not an artist. For
                // example, title "Live" with no metadata on a remote item with uri "u" gives "Live
                // u". In the no-title branch the uri is used once and is not appended again.
                artist = title;
                if (audioItem.isRemote()) {
                    if (artist.length() > 0) {
                        artist += " ";
                    }
                    artist += audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if (title != null) {
                    if (title.length() > 0) {
                        artist = audioItem.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{artist});
    }

    /**
     * The storage step of the set-as-sound flow. When WRITE_EXTERNAL_STORAGE is already granted
     * (checkSelfPermission returns 0, PERMISSION_GRANTED), setAsSound runs at once and the pending
     * values are cleared. When a rationale is due, a confirm dialog comes first. Otherwise the
     * system request is made, and its answer arrives in onRequestPermissionsResult under the same
     * request code, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. showConfirmDialog gives
                        // both buttons this listener. Only OK keeps the pending values for
                        // onRequestPermissionsResult; any other outcome clears them.
                        switch (which) {
                            case -2:
                                Audio508089.this.pendingRequestCode = -1;
                                Audio508089.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio508089.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio508089.this.pendingRequestCode);
                                return;
                            default:
                                Audio508089.this.pendingRequestCode = -1;
                                Audio508089.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio508089.this.pendingRequestCode = -1;
                        Audio508089.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.action.LOAD", null, this, Audio508089_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508089_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completes a track-info request. The task fields are cleared at once, and the dialog work is
     * posted to the handler so it runs on the activity's thread: progress dialog 3 is removed, the
     * fields for dialog 2 are filled and dialog 2 is shown. Artist, album and year are blank on
     * this path, and the listener lines go into trackInfoShoutcast. onPrepareDialog also calls it
     * directly with ItemResult.empty(), which yields just the title and an empty status.
     */
    void fetchTrackInfo(final AudioItem audioItem, final ItemResult result) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String description;
                    Audio508089.this.removeDialog(3);
                    if (result != null && result != ItemResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // When the result has a song title, it is appended to the title after a
                        // blank line.
                        Audio508089.this.trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + newline + newline + result.getSongTitle() : audioItem.title;
                        // One line each for online status (any non-zero status counts as online),
                        // current and unique listeners, peak, maximum and bitrate.
                        description = Audio508089.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio508089.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + newline + Audio508089.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + newline + Audio508089.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + newline + Audio508089.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        Audio508089.this.trackInfoTitle = audioItem.title;
                        description = "";
                    }
                    Audio508089.this.trackInfoShoutcast = description;
                    Audio508089.this.trackInfoArtist = "";
                    Audio508089.this.trackInfoAlbum = "";
                    Audio508089.this.trackInfoYear = "";
                    Audio508089.this.trackInfoDescription = audioItem.description;
                    Audio508089.this.trackInfoScrollY = 0;
                    Audio508089.this.showingTrackInfo = true;
                    Audio508089.this.showDialog(2);
                    Audio508089.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The mode applies to the local list and to the service's list. The local list is shuffled
     * first. The service list is shuffled only when it does not already have the local order, so
     * when both are the same instance, as after onServiceConnected, it is not shuffled a second
     * time. The mode is committed under PLAYLIST_MODE, and a toast appears only for non-empty
     * text; the options-menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with primaryColor. Every other mode
     * resets the shuffle drawable and uses secondaryColor, so an active mode stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicatorButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with a
     * primaryColor tint, and OFF or any other mode ends with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode goes to the service before the local list, then the icon, and is committed under
     * REPEAT_MODE, where getRepeatMode reads it. A toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same listener serves OK and Cancel, and callers tell them apart by the which value. The
     * cancel listener covers a dismissal with back or a tap outside.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener confirm, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, confirm).setNegativeButton(android.R.string.cancel, confirm).setOnCancelListener(cancel).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; otherwise
     * the play button shows, so one of the two is visible at a time. Views are looked up only when
     * the cached reference is null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a cache file name to a local path through the cache service and tests whether that file
     * exists. A null or empty name, or no cache service, gives false. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean hasCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * False for a null uri or for one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri == null || uri.equals(this.lastBadHtml)) ? false : true;
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is reused, so quick successive messages replace the shown text instead of
            // queuing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * The first step of the set-as-sound flow when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues with requestStoragePermission if writing is now allowed. The pending values stay
     * set while that screen is open.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio508089.this.pendingRequestCode = -1;
                        Audio508089.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Audio508089.this.startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:com.melrolio.SelenaQuintanillaMusicaApp")), 50);
                        return;
                    default:
                        Audio508089.this.pendingRequestCode = -1;
                        Audio508089.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio508089.this.pendingRequestCode = -1;
                Audio508089.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the view up lazily and caches it. A layout without time_total is ignored.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * A defaultColor of -1 asks for the primary text colour of the toolbar theme; any other value
     * is used as is. onCreate passes -1, and onToolbarSwatchReady passes the swatch text colour.
     * secondaryColor is derived from the theme with primaryColor as its fallback argument, and
     * equals primaryColor when there is no toolbar theme. Transport buttons and times get the
     * primary tint, while the shuffle and repeat indicators get the secondary tint until
     * updateShuffleIcon or updateRepeatIcon recolours them.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = defaultColor;
            }
        } else {
            this.primaryColor = defaultColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, and
     * the item is not a live stream, with each failure showing a long toast. Type 1 (ringtone)
     * also needs isGsmPhone, while types 2 and 4 do not. On success, the item, folder and type go
     * to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver. getSoundTypeName
     * accepts only 1, 2 and 4, which are the only values callers pass.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isGsmPhone() || soundType != 1) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up lazily and cached. The same view is the one titleBlinker hides and shows.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * The local current index moves even without a service, but playback starts only when the
     * adapter returns an item and a service is known. The list is pushed to the service before the
     * play intent carrying TRACK_INDEX. titleView is reset so the next setTrackTitle looks it up
     * again. When not bound, the same intent is used to bind, and updatePlaybackUi then runs from
     * onServiceConnected instead of here.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem selectedItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Callers assign this.playlist first, so isEqualTo compares the service list with the new
     * list. A service playing a different playlist is left untouched. For the same playlist with
     * changed content, the service's current index is reused if it still points at the service's
     * current item; otherwise the item is searched for in the new list, by item and then by uri.
     * For example, if the current item moved to row 5 in the new list, the new index is 5; if it
     * is not found, the new list keeps its own index. The playback state is copied and the new
     * list is handed to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist playlist = this.audioService.getPlaylist();
            if (playlist != null) {
                Playlist.checkConsistency();
                if (!playlist.isEqualTo(this.playlist)) {
                    if (!playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int findAudioItem = playlist.getCurrentIndex();
                    if (findAudioItem == -1 || !AudioItem.areSame(playlist.getItem(findAudioItem), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            findAudioItem = newPlaylist.indexOf(currentItem);
                            if (findAudioItem == -1) {
                                findAudioItem = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            findAudioItem = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(findAudioItem)) {
                        newPlaylist.setCurrentIndex(findAudioItem);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Returns "audio_event". The callers shown discard the result.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio508089_activity_title);
    }

    /**
     * Resource text for sound types 1, 2 and 4. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is stored even when no title view exists, so the saved state and the no_track
     * comparisons follow the last requested text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The initial list built here, with folder, source, the current modes and the class name as
     * id, is registered as the manager's current playlist before the service starts. The manager
     * then fills it from the four resource arrays, saves it to the JSON file and broadcasts
     * EXPANDED or ERROR. The spinner started here is stopped by PlaylistManagerReceiver on either
     * reply.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio508089_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio508089/playlist_948066_456237_508089";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio508089_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508089_track_files);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508089_track_titles);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508089_track_descriptions);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508089_track_types);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508089_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as its click and context-menu
     * listener; later calls only swap the playlist. The scroll position comes from the
     * activity-private "listIndex" that savePlaybackPosition writes. Autoplay is handled only once
     * both a playlist and a service exist.
     */
    private void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio508089));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.trackLayoutManager != null) {
                    this.trackLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (!(this.playlist == null || this.audioService == null)) {
                // A pending track starts only when the service is stopped or is paused on
                // another playlist. It is consumed either way, so it cannot start twice.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences shared by the mode getters and setters, separate from the activity-private
     * preferences that hold the scroll and track position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", 0);
    }

    /**
     * The stored preference wins and defaults to OFF. valueOf never returns null and throws on a
     * stored name that is not a constant, so the playlist and service fallbacks are reached only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup order as getRepeatMode, with PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, together with the
     * playlist's playback state and current index when a playlist exists. Only listIndex is read
     * back here, by refreshTrackList.
     */
    private void savePlaybackPosition() {
        if (this.trackLayoutManager != null) {
            int listIndex = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's list is the same playlist as this one, in any playback state
     * including stopped. It is false with no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * From API 23 the user must grant the write-settings permission; below that this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType returns 0 for PHONE_TYPE_NONE, so this is true for any telephony type and also
     * when no TelephonyManager is available. It is false only for a device that reports no phone.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the refresh item present, its action view is expanded and the flag is cleared. Before
     * the menu exists, the flag is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean z = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            z = false;
        }
        this.refreshAnimating = z;
    }

    /**
     * Collapses the action view when present and clears the flag, so onCreateOptionsMenu will not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Looks up the seek bar on every call. When the service does not hold this list, the controls
     * reset: the bar is disabled and zeroed, the title shows no_track, the blink stops and the
     * rows are redrawn. Otherwise the bar is enabled, and once the service is prepared its
     * duration becomes the maximum, the position and totals are filled in (-1 shows "0:00"), and
     * progressUpdater starts while playing.
     */
    private void updatePlaybackUi() {
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            SeekBar.OnSeekBarChangeListener seekBarChangeListener;
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.progressBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.progressBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when there is no title
                // view yet, no status text, or the title still shows no_track, so an error message
                // already in place is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    this.progressBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.progressBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.progressBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only drags by the user seek, and only while the service holds this list. The
                // time label follows the drag either way.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio508089.this.audioService != null) {
                        if (Audio508089.this.isCurrentPlaylistPlaying()) {
                            Audio508089.this.audioService.seekTo(progress);
                        }
                        Audio508089.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            };
            this.progressBar.setOnSeekBarChangeListener(seekBarChangeListener);
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set to this instance before the service starts, so that
     * instance is what gets saved to the JSON file. The manager answers with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.action.SAVE", null, this, Audio508089_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508089_playlist.json");
        Audio508089_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Forces the time view back to visible, so a blink stopped on a hidden tick does not leave the
     * time hidden. Nothing happens until currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id carries the row position, which
     * onContextItemSelected reads back. The info entry is added only for a non-null item, and the
     * ringtone entry also needs isGsmPhone.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && isGsmPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and both
     * pending values are set, the storage step follows. If it is still not allowed, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and starts it at the list's current index, or 0
     * without a list, and only while a service is known. Prev and next move the service when it
     * plays this list; otherwise they only move the local index and redraw without playing.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position set by onTrackContextMenu, and an id of -1 goes to the
     * superclass. Groups 1 to 3 start the permission flow with request codes 1 to 3. Group 4
     * shares the track text, falling back to the app name. Group 6 stores the item and shows
     * dialog 3, whose onPrepareDialog starts the fetch. Groups 11 to 19 download, queue, cancel,
     * play, pause, stop, rewind or delete for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int properItem = item.getItemId();
        if (properItem == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent shareIntent;
        switch (item.getGroupId()) {
            case 1:
                // A missing write-settings permission sends the request through the settings
                // screen first; otherwise the storage permission is asked for directly. The same
                // pattern covers groups 2 and 3.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, properItem);
                    } else {
                        requestWriteSettingsPermission(1, properItem);
                    }
                }
                return true;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, properItem);
                    } else {
                        requestWriteSettingsPermission(2, properItem);
                    }
                }
                return true;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, properItem);
                    } else {
                        requestWriteSettingsPermission(3, properItem);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    shareIntent = null;
                    String nowPlayingText;
                    if (this.playlist != null) {
                        AudioItem audioItem2 = this.playlist.getItem(properItem);
                        if (audioItem2 != null) {
                            nowPlayingText = buildNowPlayingText(audioItem2);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.appNameId)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(properItem);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                PendingIntent downloadPendingIntent;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(properItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator request code, because
                        // PendingIntents that match in intent and request code are shared, and a
                        // later one would replace an earlier track's extras. The local variable
                        // named uri holds the track title.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String uri = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", properItem);
                        autoPlayIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX", Audio508089_PlaylistManager.getPackagePrefix());
                        if (uri != null) {
                            if (!uri.isEmpty()) {
                                autoPlayIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", uri);
                            }
                        }
                        // The nested load PendingIntent lets AudioService reload this playlist
                        // from its JSON file when the download finishes and playback starts.
                        Intent loadIntent = Audio508089_PlaylistManager.createLoadIntent(this, "Audio508089_playlist.json");
                        autoPlayIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        downloadPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        // A bound cache service gets the request directly. Otherwise the same data
                        // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true. Both
                        // paths then fall through to the lines after the switch.
                        if (downloadPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAndPlay(audioItem.uri, false, true, downloadPendingIntent);
                                break;
                            }
                            String itemUri = audioItem.uri;
                            Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", itemUri);
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT", downloadPendingIntent);
                            startService(intent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(properItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        // When unbound, the download goes through the DOWNLOAD action with AUTOPLAY
                        // false and no autoplay intent.
                        String cancelUri = audioItem.uri;
                        Intent cancelIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cancelIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", cancelUri);
                        cancelIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);
                        startService(cancelIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (this.playlist != null) {
                    if (this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(properItem);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(properItem);
                break;
            case 16:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                // Pause applies only when the chosen row is the service's current track on this
                // same list; any other row is ignored. Group 17 uses the same rule to stop.
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(properItem))) {
                    return true;
                }
                this.audioService.errorCount = 0;
                this.audioService.setAutoPlay(false);
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            case 17:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(properItem))) {
                    return true;
                }
                this.audioService.errorCount = 0;
                this.audioService.setAutoPlay(false);
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            case 18:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean needsListUpdate = false;
                // On the current track, playback seeks to 0 and the cached position is reset. On
                // any other row only the cached position is reset, which needs the cache service.
                // The list is redrawn only when something changed.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(properItem)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUrl(properItem), 0);
                    }
                    needsListUpdate = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setPosition(this.playlist.getUrl(properItem), 0);
                    needsListUpdate = true;
                }
                if (needsListUpdate) {
                    RecyclerView.Adapter adapter3 = this.trackList.getAdapter();
                    if (adapter3 != null) {
                        adapter3.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(properItem);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        // When the cache service is not bound, deletion goes through a DELETE
                        // intent carrying the item's uri.
                        Intent deleteIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * The order matters: the controls stub is inflated and the buttons wired before the list is
     * created, the saved state is restored before the playlist decision, and the theme colours are
     * applied last, once all controls exist. If the manager is idle, an expandable list is loaded
     * through it and a fixed list is built from resources right away. If it is busy, the activity
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoPending = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio508089_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            controlsStub.setInflatedId(-1);
            View stubInfo = controlsStub.inflate();
            if (stubInfo == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio508089_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio508089_track_types, R.array.Audio508089_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours. A track-info dialog that is showing or being fetched
                // lowers the limit to 0.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio508089/playlist_948066_456237_508089";
                expander = expander.fromResources(this, R.array.Audio508089_track_files, R.array.Audio508089_track_titles, R.array.Audio508089_track_descriptions, R.array.Audio508089_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they come from the saved
            // state. An expanding manager restarts the spinner, and its reply arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio508089_track_types, R.array.Audio508089_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio508089_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog and for
     * saving the scroll, and both OK and cancel clear showingTrackInfo. Dialog 3 is the fetch
     * progress. Cancelling it stops the running task and removes the dialog, so a later showDialog
     * builds it again, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio508089.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio508089.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio508089.this.metadataTask != null) {
                            Audio508089.this.metadataTask.cancel(true);
                            Audio508089.this.metadataTask = null;
                            Audio508089.this.pendingTrackInfoItem = null;
                            Audio508089.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed when disabled.
     * The refresh item is kept only when refreshNeeded, and a spinner requested earlier is started
     * now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch so its callback does not post dialog work to a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and re-expands from resources. The repeat items need a
     * playlist. The shuffle items never set optionFound, so the superclass also receives them.
     * goto_current_track only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        Intent intent;
        boolean optionFound = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionFound = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                optionFound = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                optionFound = true;
                break;
            case R.id.share:
                text = "";
                // Without a loaded track, the share text comes from the local current item; -1
                // means there is none. With a track, it comes from the service's title, skipping
                // the no-track message, plus the uri for remote tracks.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        text = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.appNameId)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                optionFound = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    optionFound = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    optionFound = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    optionFound = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return optionFound ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so refreshTrackList can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each section's heading, divider line and text are hidden when the value is
     * empty and shown otherwise. The description's scroll position is restored in a post so it
     * applies after layout. For dialog 3 the fetch starts: an asset reads through
     * AssetTrackInfoTask, any other non-live item through StreamTrackInfoTask on its uri, and a
     * live stream through MetadataFetchTask unless its uri matches lastBadHtml.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View v;
        View line;
        TextView textView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String title;
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    textView.setText(title);
                }
                v = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio508089.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id != 3) {
            return;
        } else {
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;
            // With nothing to fetch, no track info can be had: the progress dialog is removed in a
            // post rather than during its own preparation, and the unable_to_get_track_info toast
            // is shown.
            if (trackInfoItem == null) {
                if (this.handler != null) {
                    this.handler.post(new InfoErrorRunnable(this));
                }
            } else if (!trackInfoItem.type.isLiveStream()) {
                // The item stays in pendingTrackInfoItem and is saved under "GettingTrackInfo", so
                // when the managed progress dialog is rebuilt after recreation, its preparation
                // starts the fetch again.
                this.pendingTrackInfoItem = trackInfoItem;
                InfoLoadedListener listener = new InfoLoadedListener(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    this.metadataTask = new AssetTrackInfoTask(listener);
                    try {
                        String assetPath = trackInfoItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder, when set, prefixes the asset name. For example,
                        // folder "F" and uri "a.mp3" open "F/a.mp3".
                        if (!(folder == null || "".equals(folder))) {
                            assetPath = folder + "/" + assetPath;
                        }
                        ((AssetTrackInfoTask) this.metadataTask).execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, dialog 2 is still shown, filled from the
                        // item's own title, artist, album, year and description, with no status
                        // text.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio508089.this.removeDialog(3);
                                    Audio508089.this.trackInfoTitle = trackInfoItem.title;
                                    Audio508089.this.trackInfoArtist = trackInfoItem.artist;
                                    Audio508089.this.trackInfoAlbum = trackInfoItem.album;
                                    Audio508089.this.trackInfoYear = trackInfoItem.year;
                                    Audio508089.this.trackInfoDescription = trackInfoItem.description;
                                    Audio508089.this.trackInfoShoutcast = "";
                                    Audio508089.this.trackInfoScrollY = 0;
                                    Audio508089.this.showingTrackInfo = true;
                                    Audio508089.this.showDialog(2);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                this.metadataTask = new StreamTrackInfoTask(listener);
                ((StreamTrackInfoTask) this.metadataTask).execute(new String[]{trackInfoItem.uri});
                return;
            } else if (isNewBadHtml(trackInfoItem.uri)) {
                this.pendingTrackInfoItem = trackInfoItem;
                TrackCallbacks callbacks = new TrackCallbacks(this, trackInfoItem);
                this.metadataTask = new MetadataFetchTask(callbacks);
                ((MetadataFetchTask) this.metadataTask).execute(new String[]{trackInfoItem.uri});
                return;
            } else {
                fetchTrackInfo(trackInfoItem, ItemResult.empty());
                return;
            }
        }
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
     * modes, which getShuffleMode and getRepeatMode read from preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults[0] equal to 0 is PERMISSION_GRANTED. An empty array, from an interrupted
     * request, counts as denied. The pending values are cleared after every result, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only an expandable list is revisited. A manager status of EXPANDED re-expands from
     * resources, SAVED reloads the file with the one-day limit, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio508089_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is taken from the live view only while dialog 2 is showing; the other
     * track-info fields, flags and title text are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The bind flags keep AudioService, bound with its START action, and the cache service from
     * being bound twice. Each receiver is registered only while its field is null, and onStop
     * unregisters it and sets the field back to null. updatePlaybackUi runs now with whatever
     * audioService holds, and onServiceConnected runs it again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound) {
            if (!this.serviceBindRequested) {
                this.serviceBindRequested = true;
                Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The expandable list is saved first, and then the sync task is cancelled, both services are
     * unbound and the three receivers unregistered, which ends UI updates until the next onStart.
     * The cached title and seek bar views are dropped so later calls look them up again.
     * stopRefreshAnimation also clears refreshAnimating, so a recreated menu does not resume the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved unless the manager is already saving it or expanding it
        // (an expand saves afterwards).
        if (this.playlistExpandable && !Audio508089_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * A backgroundColor of -1 means there is no swatch colour, so the controls keep their
     * background. The text colour is passed on to applyThemeColors, where -1 falls back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Every view looked up by id in this activity must be present in the audio_main layout or in
     * the music_controls layout inflated into its stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
