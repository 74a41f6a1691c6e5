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

/**
 * Screen for one audio playlist. It keeps a local Playlist, binds to AudioService for playback and
 * AudioCacheService for downloads, and listens to local broadcasts from the player, the ringtone
 * service and the playlist manager. Both services are bound in onStart and unbound in onStop.
 * Receivers live only between onStart and onStop.
 */
public class Audio507690 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean initialized = true;
    // Comprueba si la actividad padre es accesible.
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
    /**
     * Play and pause share one slot in the controls: updatePlayPauseButtons shows one and hides
     * the other. Each is looked up again whenever its field is still null, so a failed first
     * lookup is retried later.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Cached text views, each filled lazily by its setter when null. onStop and playTrack clear
     * trackTitleView on purpose, and updatePlayerUi reads a null trackTitleView as a sign that the
     * title must be reloaded from the service.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation started when the cache service connects; onStop cancels it and clears
     * the field, and each new connection makes a fresh task.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, compared with the no_track string to decide whether the title may be
     * overwritten, and blanked on a Stopped broadcast.
     */
    private String statusText;
    /**
     * The working playlist. It is built from resources, replaced by the playlist manager's shared
     * copy after a load or expand, or swapped for the service's own object when onServiceConnected
     * finds both are the same playlist, after which both sides change one instance.
     */
    private Playlist playlist;
    /**
     * Track info dialog state: showingTrackInfo is true from showTrackInfo until the dialog's OK
     * or cancel, trackInfoScrollY holds the description's scroll offset, pendingTrackInfoItem is
     * the row whose info is being fetched and trackInfoTask the running fetch. All but the task
     * survive recreation through the bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch failed with code -1 or -3;
     * isNewTrackInfoUrl uses it to skip fetching that URL again. Being volatile, a write made on
     * any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * A permission flow in progress, -1 meaning none: the request code picks ringtone,
     * notification or alarm, and the track index says which row to use. Both are set together when
     * a request starts and both are reset after the answer, a decline or a cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;
    // Alterna la visibilidad del tiempo actual al parpadear.
    private boolean filteredForPlaylist = false;
    /**
     * The requested flags are set right when bindService is called, before any connection arrives,
     * so onStop unbinds even if onServiceConnected never ran; the bound flags are set only inside
     * the connection callbacks.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Playlist.PlaylistLoader audioCacheConnectionTask;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request codes for the storage permission; requestRingtonePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the sound types 1, 2 and 4 that setRingtone
     * takes.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE   = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIF_SND  = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SND  = 3;
    /**
     * Feature switches, all on: each gates adding its context menu entry in onTrackContextMenu and
     * is checked again in onContextItemSelected; shareActionVisible decides whether the toolbar
     * share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Context menu group ids. Each entry is added with one of these as its group and the track
     * position as its item id, so onContextItemSelected reads the action from getGroupId and the
     * row from getItemId. Group 6 is handled outside the switch there.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_OFFLINE = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_REPLAY_TRACK = 18;
    private static final int CONTEXT_MENU_REMOVE_TRACK_FROM_DOWNLOADS = 19;
    // Color base del tema actual (toolbar theme).
    private int normalColor = -536870913;
    // Color derivado del toolbar theme para los indicadores.
    private int activeColor = -536870913;
    // Índice del nombre usado al compartir cuando no hay texto.
    private int listeningToFallback = -1;
    /**
     * Toolbar background from onToolbarSwatchReady, painted onto the music controls layout.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist that needs expanding. Then the playlist
     * comes from the playlist manager instead of being built in onCreate, onStop saves it, and
     * onRestart reloads or re-expands it. Restored from the bundle on recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu can replay it; saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; when false the item is removed and
     * refreshMenuItem cleared.
     */
    private boolean refreshActionNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Request to play the first track once both a playlist and the service are present; consumed
     * by onServiceConnected or refreshPlaylistAdapter. A non-negative autoPlayTrack takes
     * precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * playTrack also sets serviceBindRequested when it binds with its play intent, so that binding
     * too is undone in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Bound to the looper of the thread that constructs the activity. showTrackInfo, the asset
     * error path and the track info error path post dialog work through it, so that work runs
     * after the current call returns.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
     * whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Receives the AudioService binding. Once connected it redraws the controls, starts the
     * blinker for a paused track of this playlist, reconciles the service's playlist with the
     * local one and carries out any autoplay request from the launching intent.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder hands over the service through its serviceRef; everything below reads
            // audioService, so it must be set first.
            Audio507690.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio507690.this.serviceBound = true;
            // Controls are redrawn at once from the new service; the reconciliation below may then
            // change which object isPlayingPlaylist compares.
            Audio507690.this.updatePlayerUi();
            // A paused service that is playing this playlist starts the blinker. The Stopped and
            // Playing broadcasts stop it again through showTitleBlink.
            if (Audio507690.this.audioService != null && Audio507690.this.isPlayingPlaylist() && Audio507690.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio507690.this.titleBlinker != null) {
                Audio507690.this.titleBlinker.start();
            }
            // With no local playlist yet (the manager may still be loading it), reconciliation and
            // autoplay are skipped here; refreshPlaylistAdapter, called when the playlist arrives,
            // runs the autoplay instead.
            if (Audio507690.this.playlist != null && Audio507690.this.audioService != null) {
                final Playlist servicePlaylist = Audio507690.this.audioService.getPlaylist();
                // If the service has no playlist yet, it takes ours. errorCount 0 and autoPlay
                // false keep binding from starting playback on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio507690.this.audioService.setPlaylist(Audio507690.this.playlist);
                    Audio507690.this.audioService.errorCount = 0;
                    Audio507690.this.audioService.setAutoPlay(false);
                } else if (Audio507690.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // The local playlist is replaced by the service's object, so index and state
                    // changes the service makes show up here, and the adapter is repointed to draw
                    // the same rows the service plays. If the service plays some other playlist
                    // neither branch runs, and isPlayingPlaylist stays false until a track is
                    // started here.
                    Audio507690.this.playlist = servicePlaylist;
                    Audio507690.this.audioService.errorCount = 0;
                    Audio507690.this.audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) Audio507690.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the intent wins over the plain autoplay flag, and both are
                // cleared after use so a later reconnect does not start playback again. Example:
                // AutoPlayTrack 3 plays row 3 and leaves autoPlayTrack at -1 and autoPlayPending
                // false.
                if (Audio507690.this.autoPlayTrack >= 0) {
                    Audio507690.this.playTrack(Audio507690.this.autoPlayTrack);
                    Audio507690.this.autoPlayTrack = -1;
                    Audio507690.this.autoPlayPending = false;
                } else if (Audio507690.this.autoPlayPending) {
                    Audio507690.this.playTrack(0);
                    Audio507690.this.autoPlayPending = false;
                }
            }
            // Indicators are redrawn once the service exists, because getShuffleMode and
            // getRepeatMode fall back to it when preferences are unavailable.
            Audio507690.this.updateShuffleIndicator(Audio507690.this.getShuffleMode());
            Audio507690.this.updateRepeatIndicator(Audio507690.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            Audio507690.this.serviceBound = false;
        }
    };

    /**
     * Binding to the cache service names its two cache files. The global file is shared. The local
     * one is keyed by this screen's name. Then the cache sync task starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName link0, final IBinder link1) {
            Audio507690.this.audioCacheService = (AudioCacheService)((ServiceBinder)link1).serviceRef.get();
            Audio507690.this.cacheServiceBound = true;
            Audio507690.this.audioCacheService.setSharedCacheFile("audio_cache.dat");
            Audio507690.this.audioCacheService.setCacheFile("Audio507690_cache.dat");
            // With the cache service bound, its records are brought in line with the playlist.
            final CacheSyncTask task = new CacheSyncTask();
            // The task reads the playlist and both services through this reference while it runs
            // in the background, so it must be set before execute.
            task.activity = Audio507690.this;
            // Kept so onStop can cancel the run.
            Audio507690.this.cacheSyncTask = task;
            task.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName link0) {
            Audio507690.this.cacheServiceBound = false;
            Audio507690.this.audioCacheConnectionTask = null;
        }
    };

    // Hace parpadear el tiempo actual.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio507690.this.currentTimeView != null) {
                int visibility;
                // Each tick shows or hides the time by the flag and then flips it. Starting from
                // false: tick 1 hides the time and sets true, tick 2 shows it and sets false, so
                // the time blinks at the controller's pace.
                if (Audio507690.this.filteredForPlaylist) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio507690.this.currentTimeView.setVisibility(visibility);
                Audio507690.this.filteredForPlaylist = !Audio507690.this.filteredForPlaylist;
            }
        }
    });

    // Actualiza el seekbar y el tiempo cada segundo mientras se reproduce.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends quietly once the service reference or the seek bar is gone; onStop
            // clears seekBar, so the next scheduled run after stopping does nothing.
            if (Audio507690.this.audioService == null || Audio507690.this.seekBar == null) {
                return;
            }
            final int position = Audio507690.this.audioService.getCurrentPosition();
            // -1 from getCurrentPosition means no known position; the bar is given that -1 and the
            // clock reads 0:00.
            if (position != -1) {
                Audio507690.this.seekBar.setProgress(position);
                Audio507690.this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                Audio507690.this.seekBar.setProgress(position);
                Audio507690.this.setCurrentTimeText("0:00");
            }
            // Rescheduling only while isPlaying ends the loop on pause or stop; updatePlayerUi
            // posts it again when a Playing broadcast redraws the controls.
            if (Audio507690.this.audioService.isPlaying()) {
                Audio507690.this.seekBar.postDelayed(Audio507690.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio507690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of classes that may act as this screen's parent, read from a string array
        // resource.
        String[] parentClassNamesArray = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    /**
     * Inflates the music controls, wires every control button to onClick, restores dialog and
     * status state from the bundle, then gets a playlist one of three ways: asks the playlist
     * manager to load an expandable one, builds a fixed one from resource arrays right away, or,
     * when the manager is already loading, waits for its broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio507690_activity_title);
        // The controls live in a ViewStub and are not in the view tree until inflated, so
        // inflation must come before the button lookups below; a null inflate result hides the
        // stub.
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once to the app name resource id used when share text would otherwise be empty.
        if (this.listeningToFallback == -1) {
            this.listeningToFallback = AppConfig.getAppNameId(this);
        }
        boolean trackInfoPending = false;
        // trackInfoPending ends up true when the info dialog was on screen or a fetch was in
        // flight at save time; it later lowers the playlist load's max age to 0. Keys read here
        // must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
            // A saved title is shown at once so the controls are not blank before the service
            // connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Menu-related flags are restored because onCreateOptionsMenu reads them to decide
            // whether the refresh item exists and whether its progress should show.
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing; a value of 0 or more is played once a playlist and the
            // service are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Only one load is started at a time: when the playlist manager already reports loading,
        // this screen waits for its broadcast instead of starting another.
        if (!Audio507690_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio507690_track_types, R.array.Audio507690_track_files);
            if (this.playlistIsExpandable) {
                this.refreshActionNeeded = true;
                // A one-day limit (86400000 ms) normally applies; with track info showing or
                // pending the limit passed as MAX_AGE_MILLISECS is 0 instead.
                final long maxAgeMillisecs = (this.showingTrackInfo || trackInfoPending) ? 0L : 86400000L;
                this.startPlaylistLoad(maxAgeMillisecs);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio507690/playlist_948066_456237_507690";
                // The four resource arrays give, index by index, each track's file, title,
                // description and type.
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio507690_track_files, R.array.Audio507690_track_titles, R.array.Audio507690_track_descriptions, R.array.Audio507690_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so a newly built playlist starts with the user's
                // last shuffle and repeat choice.
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // The id is the activity class name, so each playlist can be tied to the screen
                // that built it.
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // The fixed playlist goes straight into the adapter, which also tries any pending
                // autoplay.
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the expandable flags are computed here; after recreation they were
            // already restored from the bundle above.
            if (savedInstanceState == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio507690_track_types, R.array.Audio507690_track_files);
                this.playlistIsExpandable = expandable;
                this.refreshActionNeeded = expandable;
            }
            // An expand in progress means the refresh spinner should show; if the menu is not
            // built yet, showRefreshProgress records the request in progressActive.
            if (Audio507690_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 means no swatch override, so colors come from the toolbar_theme attribute;
        // onToolbarSwatchReady repaints later with a real color.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop go to AudioService as start
     * intents; previous and next go to the service only while it plays this playlist and otherwise
     * move just the local cursor; shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int resId = view.getId();
            if (resId == R.id.play) {
                // Play needs a held service: the local playlist is handed over, the error count
                // reset, and a play intent sent with the playlist's current index, or 0 when there
                // is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    final Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                    sendAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (resId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (resId == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (resId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.PlaylistTrigger.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (resId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; switching to SHUFFLE also reorders the
                // playlist inside setShuffleMode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (resId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        sendAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu with the row position as item id and a CONTEXT_MENU group as
     * action. The track info entry needs a non-null item; the ringtone entry also needs the device
     * to pass isPhoneCapable.
     */
    @Override
    public final void onTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays one row: moves the local cursor to position, hands the playlist to the service with
     * autoplay off and errors reset, then sends a play intent with TRACK_INDEX. Nothing is sent
     * when the adapter has no item at that position or no service is held, though the cursor still
     * moves. Example: position 2 with a bound service sets index 2, starts row 2 and redraws the
     * controls at once.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi take the new now-playing text
            // instead of keeping the previous track's title.
            this.trackTitleView = null;
            // When not yet bound, binding with the same play intent lets onServiceConnected redraw
            // the controls; when bound they are redrawn now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }

    /**
     * True when a service is held and its playlist isSamePlaylist with the local one; controls and
     * receivers use it to ignore playback that belongs to another playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * statusText is stored even when no title view is found, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to load Audio507690_playlist.json, passing the max age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on the playlist
     * manager receiver.
     */
    private void startPlaylistLoad(final long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.action.LOAD", null, this, Audio507690_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507690_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Reads REPEAT_MODE from the named preferences file, defaulting to OFF. The playlist and
     * service fallbacks are reached only when getPrefs returns null, because a present file always
     * yields a value; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * saved listIndex, then runs a pending autoplay when both playlist and service are present.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio507690));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            final int firstVisible = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
        // Autoplay only takes over an idle player: it starts when the service is stopped, or
        // paused on a different playlist, and never interrupts playback in progress. Example:
        // service paused on this playlist with autoPlayTrack 4 plays nothing, yet autoPlayTrack
        // still resets to -1.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matchesActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchesActive)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                final boolean matchesActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchesActive)) {
                    this.playTrack(0);
                }
            }
            else {
                // No autoplay request, so there is nothing to clear.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Seeds the playlist manager with a playlist built from resources through its static shared
     * slot, then sends EXPAND with the four resource array ids and asks for the result to be saved
     * to the same json file that loads read. The refresh spinner stays up until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio507690_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio507690/playlist_948066_456237_507690";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio507690_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507690_track_files);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507690_track_titles);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507690_track_descriptions);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507690_track_types);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507690_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Named preferences file for shuffle and repeat, apart from the activity-private
     * getPreferences file that holds scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause captures the scroll position before the screen can be stopped or
        // destroyed.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Writes the first fully visible row and, with a playlist, its playback state name and current
     * index to the activity's private preferences. When no row is fully visible the -1 is stored
     * as 0. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Undoes onStart in order: saves an expandable playlist unless the manager is already saving,
     * cancels cache sync, unbinds each service that is bound or requested, unregisters the
     * receivers, and drops cached views so progress updates stop and later lookups start over.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio507690_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheServiceConnection);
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
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh action and clears progressActive, so a spinner is not replayed
        // when the menu is rebuilt.
        this.hideRefreshProgress();
    }

    /**
     * Puts the local playlist in the manager's shared slot and then asks it to save to
     * Audio507690_playlist.json; a PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.action.SAVE", null, this, Audio507690_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507690_playlist.json");
        Audio507690_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise any phone type other than 0 does.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager tMgr = (TelephonyManager) this.getSystemService("phone");
        return tMgr == null || tMgr.getPhoneType() != 0;
    }

    /**
     * Hands one track to SetRingtoneService with the playlist folder and a sound type of 1, 2 or 4
     * (ringtone, notification, alarm, as getRingtoneTypeName names them). It refuses with a toast
     * when external storage is not mounted, there is no playlist or no item at the index, the item
     * is a live stream, or type 1 is asked for on a device failing isPhoneCapable.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        // Only the exact state "mounted" passes; read-only or absent storage stops here.
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selected = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                selected = this.playlist.getItem(index);
            }
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                }
                else if (this.isPhoneCapable() || ringtoneType != 1) {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", selected);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to names for toasts; any other value throws IllegalArgumentException, so
     * callers must pass one of those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int stringRes = 0;
        switch (ringtoneType) {
            case 1: {
                stringRes = R.string.ringtone;
                break;
            }
            case 2: {
                stringRes = R.string.notification_sound;
                break;
            }
            case 4: {
                stringRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(stringRes);
    }

    /**
     * Stores the mode on the local playlist and on the service's, shuffling when SHUFFLE is
     * chosen, then redraws the indicator, persists PLAYLIST_MODE and shows the optional toast.
     * Choosing SEQUENTIAL sets the mode field without reordering anything.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled only when there is no local playlist or hasSameOrder
            // against it is false; after onServiceConnected both fields can hold one object, which
            // the local shuffle above has already reordered.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !svcPlaylist.hasSameOrder(this.playlist))) {
                svcPlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Tints the shuffle icon: activeColor while shuffle is off, normalColor while it is on.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator,
     * persists REPEAT_MODE and shows the optional toast; a null or empty message shows none.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses the plain icon with activeColor, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both with normalColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * False for a null URL or for the URL remembered in lastBadHtml, so a stream whose metadata
     * fetch already failed is not fetched again.
     */
    private boolean isNewTrackInfoUrl(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Final step of a track info fetch: clears the task and pending item, then on the handler
     * removes the spinner (dialog 3) and shows the info dialog (2) with fields built from the item
     * and the optional stream result. Artist, album and year are set empty so onPrepareDialog
     * hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final ItemResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio507690.this.removeDialog(3);
                    final String newline = System.getProperty("line.separator");
                    // The result counts as empty only when it is null or the very object
                    // ItemResult.empty() returns, since != compares references.
                    if (result != null && result != ItemResult.empty()) {
                        // With a song title the dialog title stacks item and song over a blank
                        // line: item "Radio" and song "Tune" give "Radio", an empty line, then
                        // "Tune". An empty song title leaves just the item title.
                        Audio507690.this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
                        // Stream stats, one per line: online or offline from a non-zero status,
                        // current and unique listeners, peak, maximum and bitrate, each through
                        // its formatted string resource.
                        Audio507690.this.trackInfoShoutcast = Audio507690.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio507690.this.getString(R.string.metadata_current_listeners, new Object[] { result.currentListeners, result.uniqueListeners }) + newline + Audio507690.this.getString(R.string.metadata_peak_listeners, new Object[] { result.peakListeners }) + newline + Audio507690.this.getString(R.string.metadata_max_listeners, new Object[] { result.maxListeners }) + newline + Audio507690.this.getString(R.string.metadata_bitrate, new Object[] { result.bitrate });
                    }
                    else {
                        // Without stream stats the title is the item's own and the empty stats
                        // text hides that section.
                        Audio507690.this.trackInfoTitle = item.title;
                        Audio507690.this.trackInfoShoutcast = "";
                    }
                    Audio507690.this.trackInfoArtist = "";
                    Audio507690.this.trackInfoAlbum = "";
                    Audio507690.this.trackInfoYear = "";
                    Audio507690.this.trackInfoDescription = item.description;
                    // A fresh dialog starts at the top of the description; a saved offset applies
                    // only when the activity is recreated.
                    Audio507690.this.trackInfoScrollY = 0;
                    Audio507690.this.showingTrackInfo = true;
                    Audio507690.this.showDialog(2);
                    Audio507690.this.isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs: 2 is the track info alert built around an inflated layout,
     * 3 the indeterminate spinner shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not
                        // saved as showing.
                        Audio507690.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio507690.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch, drops the pending item and
                        // removes dialog 3 so it is created anew next time; without a running task
                        // nothing happens.
                        if (Audio507690.this.trackInfoTask != null) {
                            Audio507690.this.trackInfoTask.cancel(true);
                            Audio507690.this.trackInfoTask = null;
                            Audio507690.this.pendingTrackInfoItem = null;
                            Audio507690.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the stored track info into the
     * inflated view, hiding each artist, album, year, stream and description section whose text is
     * null or empty. For 3 it starts the fetch for pendingTrackInfoItem, so showDialog(3) both
     * shows the spinner and launches the work.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description section carries a scroll offset to restore; posting
                        // defers scrollTo until after the current prepare call.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restaura la posición de desplazamiento guardada.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio507690.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // The item was chosen in onContextItemSelected; the fetch route depends on whether it
            // is a live stream, a bundled asset or any other URL.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Each new stream URL gets a MetadataFetchTask whose result leads to
                    // showTrackInfo; a URL already marked bad skips the network and shows the
                    // plain info at once.
                    if (this.isNewTrackInfoUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final MetadataFetchTask.ResultCallback listener = new MetadataFetchTask.ResultCallback() {
                            @Override
                            public void onResult(final ItemResult result) {
                                Audio507690.this.showTrackInfo(item, result);
                            }

                            // Codes -1 and -3 remember the URL as bad, so isNewTrackInfoUrl skips
                            // it next time. The task itself then calls onResult with
                            // ItemResult.empty().
                            @Override
                            public void onError(final String url, final int code) {
                                if (code == -1 || code == -3) {
                                    Audio507690.this.lastBadHtml = url;
                                }
                            }
                        };
                        final MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        // Kept so cancelling the spinner or destroying the activity can cancel the
                        // fetch.
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, ItemResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // The file's tags (or null when it cannot be read) go to the tag callback, which
                // fills and shows the info dialog.
                final TrackInfoCallback listener = new Audio507690_TrackInfoCallback(this, item);
                // A bundled asset is read through a file descriptor from the app's assets. Any
                // other URL goes to StreamTrackInfoTask.
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String fileName = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // With folder "a/b" and uri "t.mp3" the asset path is "a/b/t.mp3"; a null
                        // or empty folder leaves the uri alone.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened, and the catch
                        // turns that into the plain dialog.
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failed fetch is forgotten, and the dialog still opens with the
                        // item's title and description, posted so it runs after this prepare call.
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio507690.this.showTrackInfo(item, ItemResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their uri by
                // StreamTrackInfoTask with the same callback.
                final StreamTrackInfoTask urlTask = new StreamTrackInfoTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item there is nothing to fetch, so no track info can be had: the
            // spinner is removed and the unable_to_get_track_info toast shown. This is posted so it
            // does not happen inside its own prepare call.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Saves the track info fields, flags and title under the keys onCreate reads. The in-flight
     * item is written only when present, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The live scroll offset is read only while the dialog shows; otherwise the key is
                // left out and onCreate falls back to 0.
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY = sv.getScrollY());
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressActive);
        state.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Second stage of setting a sound: records the pending request, then ensures the external
     * storage write permission. When it is granted setRingtone runs now; when not, the system is
     * asked, first through a rationale dialog when ActivityCompat says one is due. The system's
     * answer comes back in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionTrack = index;
        // Anything other than 0 from checkSelfPermission means the permission has to be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = this.getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // showConfirmDialog gives OK and Cancel the same listener, so the
                            // button value tells them apart: -1 goes on to the system prompt with
                            // the saved request code, anything else drops the pending request.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio507690.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio507690.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio507690.this.pendingRequestCode = -1;
                                Audio507690.this.pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio507690.this.pendingRequestCode = -1;
                        Audio507690.this.pendingPermissionTrack = -1;
                    }
                };
                // The rationale's buttons and cancellation decide whether the system prompt
                // follows.
                this.showConfirmDialog(message, clickListener, onCancelListener);
            }
            else {
                // No rationale due, so the system prompt shows directly with the given request
                // code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 become sound types 1, 2 and 4; the pending fields are
            // cleared here because no permission answer will follow.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    this.setRingtone(index, 1);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIF_SND: {
                    this.setRingtone(index, 2);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM_SND: {
                    this.setRingtone(index, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * First stage when the app cannot write system settings: explains why, then opens the system
     * settings screen for this package with request code 50. onActivityResult checks
     * canWriteSettings again and continues with requestRingtonePermission using the pending
     * fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionTrack = index;
        final String message = this.getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is opened for this app's own package, and its return
                        // is matched by request code 50 in onActivityResult.
                        intent.setData(Uri.parse("package:com.melrolio.SelenaQuintanillaMusicaApp"));
                        Audio507690.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio507690.this.pendingRequestCode = -1;
                        Audio507690.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio507690.this.pendingRequestCode = -1;
                Audio507690.this.pendingPermissionTrack = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, onCancelListener);
    }

    /**
     * Stops the blinker and leaves the time visible; only a paused track's time blinks.
     */
    private void showTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up on first use and cached; if the lookup fails the text is dropped and
     * the lookup is tried again on the next call.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Redraws the player controls from the service. With no service or another playlist playing,
     * everything resets to 0:00 and no_track and the rows are redrawn. Otherwise, once the player
     * is prepared, the bar's range becomes the duration, position and times are shown and the
     * progress loop starts while playing; the seek listener is attached whenever this playlist is
     * the service's.
     */
    private void updatePlayerUi() {
        // Looked up afresh on each call, since onStop clears seekBar; without a seek bar nothing
        // else is updated.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.showTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when it has not been set for this track: no cached
                // view (cleared by playTrack and onStop), no text yet, or the no_track
                // placeholder. A title set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String timeString;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    timeString = "0:00";
                }
                this.setCurrentTimeText(timeString);
                final int length = this.audioService.getDuration();
                // A duration of -1 shows as 0:00.
                this.setTotalTimeText((length != -1) ? TimeFormatter.format(length) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the once-a-second refresh; progressUpdater keeps rescheduling itself
                    // while playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // clock follows the drag either way.
                    if (fromUser && Audio507690.this.audioService != null) {
                        if (Audio507690.this.isPlayingPlaylist()) {
                            Audio507690.this.audioService.seekTo(progress);
                        }
                        Audio507690.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only when playing and the service's playlist is this one; in
     * every other case play shows and pause hides.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean isPlayingOurStream = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingOurStream) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingOurStream) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses two tints and applies them: normalColor for play, pause, previous, next, the title
     * and both times, activeColor for the shuffle and repeat indicators. -1 asks for the
     * toolbar_theme's primary text color; any other value is used as is. activeColor starts equal
     * to normalColor and becomes the theme's secondary text color, computed with normalColor
     * passed along, when the attribute resolves.
     */
    private void applyToolbarTheme(final int overrideColor) {
        if (overrideColor == -1) {
            final int contextTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute is missing (0), normalColor keeps its previous value.
            if (contextTheme != 0) {
                this.normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, contextTheme));
            }
        }
        else {
            this.normalColor = overrideColor;
        }
        this.activeColor = this.normalColor;
        final int contextTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (contextTheme != 0) {
            this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, contextTheme), this.normalColor);
        }
    	final ImageView playIconView = (ImageView)this.findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
    	final ImageView pauseIconView = (ImageView)this.findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
    	final TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.normalColor);
        }
    	final TextView currTextView = (TextView)this.findViewById(R.id.time_current);
        if (currTextView != null) {
            currTextView.setTextColor(this.normalColor);
        }
    	final ImageView prevIconView = (ImageView)this.findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
    	final ImageView nextIconView = (ImageView)this.findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
    	final ImageView shuffleIconView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    	final ImageView repeatIconView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    	final TextView totalTextView = (TextView)this.findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(this.normalColor);
        }
    }

    /**
     * A palette swatch for the toolbar: background -1 leaves the controls' background alone, any
     * other value paints it; primaryDark is passed on, so -1 there falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int primaryDark) {
        if (background != -1) {
            this.toolbarColor = background;
            final LinearLayout toolbarBkg = (LinearLayout) this.findViewById(R.id.music_controls);
            if (toolbarBkg != null) {
                toolbarBkg.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(primaryDark);
    }

    /**
     * Builds share text for an item inside the listening_to string. With a title, any present
     * album, artist and year follow in parentheses separated by commas, and remote items append
     * their uri after a space; without a title only the uri is used. Example: title "T", no album,
     * artist "A", year "Y" gives "T (A, Y)". A null item formats listening_to with an empty
     * string.
     */
    private String getListeningToText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = title + " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText = listeningText + ", " + artist;
                        }
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningText = listeningText + artist;
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningText = listeningText + year;
                    }
                    listeningText += ")";
                }
                else {
                    listeningText = title;
                }
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { listeningText });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Request 50 is the return from the write settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the flow continues to the storage permission step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionTrack != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back to an expandable playlist refreshes ads and syncs again with the manager: an
     * EXPANDED status triggers a fresh expand, SAVED a load with a one-day (86400000 ms) max age;
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.refresh();
            final PlaylistStatus playlistStatus = Audio507690_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds to the player and cache services and registers the three local receivers, then
        // refreshes the controls. Everything started here is undone in onStop.
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START intent with player type 0 serves only as the binding intent here; no play
            // request is sent.
            final Intent startIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(startIntent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and kept until onStop unregisters it and clears the
        // field.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service reference is held; onServiceConnected redraws
        // them once the binding completes.
        this.updatePlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info fetch and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads ads into the content ad layout again when the superclass reports a delayed load.
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
     * holds on to the refresh item so showRefreshProgress can expand it later.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (this.progressActive) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu opens; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toolbar actions. Share, current track, stop and refresh are always reported as handled,
     * repeat entries only when a playlist exists; anything not handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text with the remote item's uri
                // appended; without a prepared service it uses the local current item, and as a
                // last resort the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { trackName });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getListeningToText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    final String appName = AppConfig.getAppName(this, this.listeningToFallback);
                    shareText = this.getString(R.string.listening_to, new Object[] { appName });
                }
                final Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expand replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                this.savePlaybackState();
                this.startPlaylistExpand();
                sendAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Acts on a row's context menu entry: the item id is the row index and the group id the
     * action, and an item id of -1 goes to the superclass. Group 6 opens the track info spinner;
     * the others set sounds, share, manage downloads or control playback of that row.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            // Track info is handled below, outside the switch; every other group goes through the
            // switch, where unknown groups go to the superclass.
            if (groupId != CONTEXT_MENU_TRACK_INFO) {
                boolean trackAnalytics = false;
                switch (groupId) {
                    case CONTEXT_MENU_RINGTONE: {
                        if (this.ringtoneEnabled) {
                            // Setting any sound needs both the ability to write system settings
                            // and the storage permission; when settings are not writable the flow
                            // passes through the system settings screen and resumes in
                            // onActivityResult.
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                            }
                            else {
                                this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                            }
                            // The entry is consumed at once; the sound is set later, after any
                            // dialogs and permission answers.
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_NOTIFICATION_SOUND: {
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIF_SND, index);
                            }
                            else {
                                this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIF_SND, index);
                            }
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_ALARM_SOUND: {
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SND, index);
                            }
                            else {
                                this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SND, index);
                            }
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_SHARE: {
                        if (this.shareEnabled) {
                            Intent pendingIntent = null;
                            if (this.playlist != null) {
                                // Share builds text from the chosen row, not the playing track; a
                                // missing playlist or item shows a toast instead.
                                AudioItem selected = this.playlist.getItem(index);
                                if (selected != null) {
                                    String shareText = this.getListeningToText(selected);
                                    if (shareText.length() == 0) {
                                        final String appName = AppConfig.getAppName(this, this.listeningToFallback);
                                        shareText = this.getString(R.string.listening_to, new Object[] { appName });
                                    }
                                    pendingIntent = new Intent("android.intent.action.SEND");
                                    pendingIntent.setType("text/plain");
                                    pendingIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (pendingIntent != null) {
                                this.startActivity(pendingIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(index);
                            // Only downloadable, non-live items can be downloaded and then played.
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Download and play gives the cache service a PendingIntent that
                                // will start AudioService with this row's index, playlist id,
                                // manager prefix, title and a second PendingIntent that reloads
                                // the playlist file. Each PendingIntent gets its own request id
                                // from IdGenerator so it does not match an earlier one built from
                                // an equal intent.
                                final int requestId = IdGenerator.nextId();
                                final Playlist currentPlaylist = this.playlist;
                                final String title = selected.title;
                                final Intent playIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX", Audio507690_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio507690_PlaylistManager.createLoadIntent(this, "Audio507690_playlist.json");
                                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                    // true.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadAndPlay(selected.uri, false, true, autoplayIntent);
                                    } else {
                                        final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", selected.uri);
                                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(intent);
                                    }
                                    trackAnalytics = true;
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_DOWNLOAD: {
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(index);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Queues a plain download through the bound service, or with a
                                // DOWNLOAD intent and AUTOPLAY false when not bound; live streams
                                // and non-downloadable items are skipped.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(selected.uri);
                                    return true;
                                }
                                final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                        // Cancelling needs a bound cache service; without one nothing is sent.
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem selected = this.playlist.getItem(index);
                            if (selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_PLAY_TRACK:
                    case CONTEXT_MENU_PLAY_TRACK_OFFLINE: {
                        // Both play entries go through playTrack, which hands this playlist to the
                        // service.
                        this.playTrack(index);
                        trackAnalytics = true;
                        break;
                    }
                    case CONTEXT_MENU_PAUSE_TRACK: {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service plays; the error count and autoplay are reset
                        // first.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_STOP_TRACK: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    case CONTEXT_MENU_REPLAY_TRACK: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean doReplay = false;
                            // Replaying the current track seeks the player to 0 and resets the
                            // stored cache position; for another row only the cache position is
                            // reset, which needs the cache service. Rows are redrawn afterwards.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.errorCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setPosition(this.playlist.getUrl(index), 0);
                                }
                                doReplay = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUrl(index), 0);
                                doReplay = true;
                            }
                            if (doReplay) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_REMOVE_TRACK_FROM_DOWNLOADS: {
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(index);
                            if (selected != null) {
                                if (this.audioCacheService != null) {
                                    // Deletes the downloaded copy through the bound service, or
                                    // with a DELETE intent when not bound.
                                    this.audioCacheService.delete(selected.uri);
                                    return true;
                                }
                                final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", selected.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                if (trackAnalytics) {
                    sendAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(index);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // Group 6 stores the row and shows the spinner; onPrepareDialog for dialog 3
                    // then starts the fetch for it.
                    this.pendingTrackInfoItem = selected;
                    this.showDialog(3);
                }
            }
            // Known groups that did not act, such as an action with no playlist, still end here as
            // consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Expands the refresh action into its progress view when the menu item exists; otherwise
     * progressActive records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressActive = false;
        }
        else {
            this.progressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Answer to the storage permission prompt: with a non-empty result whose first value is 0, the
     * pending track is set as ringtone (1), notification (2) or alarm sound (4) by request code.
     * The pending fields are cleared on every path, including denial and unknown codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 1);
                    break;
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIF_SND: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 2);
                    break;
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SND: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Builds a two-button confirm dialog that sends both buttons to onSelectListener and
     * cancellation to onCancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onSelectListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onSelectListener).setNegativeButton(android.R.string.cancel, onSelectListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Adapta el estado de la lista recién cargada a la que reproduce el servicio.
    private void syncServicePlaylist(final Playlist updatedPlaylist) {
        // Hands a newly loaded playlist to the service while keeping its place. The callers have
        // already set this.playlist to updatedPlaylist, so the equality test is between the
        // service's list and the new one. When they differ but are the same playlist, the current
        // index is carried over, searched by item and then by uri when the service's own index no
        // longer points at its current item.
        if (this.audioService != null && updatedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing some other playlist returns here and keeps its list
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays an item whose uri sits at index 5 of the
                            // new list; indexOf or indexOfUrl yields 5, which becomes the new
                            // list's current index. An index that isValidIndex rejects leaves the
                            // new list's current index as it was.
                            index = updatedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // The handed-over list records the state the service is in, whether or not the
                // index was carried over.
                updatedPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            this.audioService.setPlaylist(updatedPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * local one, a failed load falls back to expanding from resources, and an expand error hides
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSame = true;
                // Computed before the local playlist is replaced: false with no service or when
                // the service holds a different playlist; a service with no playlist counts as the
                // same.
                if (Audio507690.this.audioService == null || Audio507690.this.audioService.getPlaylist() != null && !Audio507690.this.audioService.getPlaylist().isSamePlaylist(Audio507690.this.playlist)) {
                    isSame = false;
                }
                // Modes are read before the playlist is replaced and applied to the new one, so
                // the user's preferences override whatever the loaded file held.
                final Playlist.RepeatMode localRepeatMode = Audio507690.this.getRepeatMode();
                final Playlist.ShuffleMode localShuffleMode = Audio507690.this.getShuffleMode();
                final Playlist updatedPlaylist = Audio507690_PlaylistManager.getSharedPlaylist();
                if (updatedPlaylist != null) {
                    Audio507690.this.playlist = updatedPlaylist;
                    Audio507690.this.playlist.repeatMode = localRepeatMode;
                    Audio507690.this.playlist.shuffleMode = localShuffleMode;
                    Audio507690.this.syncServicePlaylist(Audio507690.this.playlist);
                    Audio507690.this.refreshPlaylistAdapter();
                    Audio507690.this.updateShuffleIndicator(Audio507690.this.getShuffleMode());
                    Audio507690.this.updateRepeatIndicator(Audio507690.this.getRepeatMode());
                    // The loaded list, now carrying the local modes, is written back through
                    // savePlaylist.
                    Audio507690.this.savePlaylist();
                    if (isSame) {
                        Audio507690.this.audioService.setPlaylist(Audio507690.this.playlist);
                        Audio507690.this.audioService.errorCount = 0;
                    }
                    Audio507690.this.updatePlayerUi();
                    // A paused track of this playlist blinks, as it does after binding.
                    if (Audio507690.this.audioService != null && Audio507690.this.isPlayingPlaylist() && Audio507690.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio507690.this.titleBlinker != null) {
                        Audio507690.this.titleBlinker.start();
                    }
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built by expanding the resource
                // arrays instead.
                Audio507690.this.startPlaylistExpand();
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = true;
                if (Audio507690.this.audioService == null || Audio507690.this.audioService.getPlaylist() != null && !Audio507690.this.audioService.getPlaylist().isSamePlaylist(Audio507690.this.playlist)) {
                    isSame = false;
                }
                final Playlist.RepeatMode localRepeatMode = Audio507690.this.getRepeatMode();
                final Playlist.ShuffleMode localShuffleMode = Audio507690.this.getShuffleMode();
                final Playlist updatedPlaylist = Audio507690_PlaylistManager.getSharedPlaylist();
                if (updatedPlaylist != null) {
                    Audio507690.this.playlist = updatedPlaylist;
                    Audio507690.this.playlist.repeatMode = localRepeatMode;
                    Audio507690.this.playlist.shuffleMode = localShuffleMode;
                    Audio507690.this.syncServicePlaylist(Audio507690.this.playlist);
                    Audio507690.this.refreshPlaylistAdapter();
                    Audio507690.this.updateShuffleIndicator(Audio507690.this.getShuffleMode());
                    Audio507690.this.updateRepeatIndicator(Audio507690.this.getRepeatMode());
                    if (isSame) {
                        Audio507690.this.audioService.setPlaylist(Audio507690.this.playlist);
                        Audio507690.this.audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager's shared slot was empty.
                Audio507690.this.hideRefreshProgress();
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must hold a PlaylistStatus name, since valueOf throws on any other;
                    // only ERROR_EXPANDING changes the screen, by hiding the refresh spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio507690.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service's playlist is this
     * screen's; every other broadcast is dropped before its action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio507690.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE");
                intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                // STATE must be a PlaybackState name; a missing or unknown value makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Stopped: {
                        if (Audio507690.this.seekBar == null) {
                            Audio507690.this.seekBar = (SeekBar)Audio507690.this.findViewById(R.id.seekbar);
                        }
                        if (Audio507690.this.seekBar != null) {
                            Audio507690.this.seekBar.setProgress(0);
                        }
                        Audio507690.this.setCurrentTimeText("0:00");
                        Audio507690.this.updatePlayPauseButtons(false);
                        Audio507690.this.showTitleBlink();
                        // A Stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (Audio507690.this.statusText != null && !Audio507690.this.statusText.equals(Audio507690.this.getString(R.string.no_track))) {
                            Audio507690.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Audio507690.this.updatePlayerUi();
                        Audio507690.this.updatePlayPauseButtons(true);
                        // Playing does a full redraw, which also restarts the progress loop, and
                        // stops any blinking.
                        Audio507690.this.showTitleBlink();
                        break;
                    }
                    case Paused: {
                        // Paused keeps the position on screen and starts the blinking clock.
                        Audio507690.this.updatePlayPauseButtons(false);
                        if (Audio507690.this.titleBlinker != null) {
                            Audio507690.this.titleBlinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio507690.this.audioService != null) {
                            Audio507690.this.setTrackTitle(Audio507690.this.audioService.getNowPlayingText());
                        }
                        // While preparing, the title comes from the service, the pause button
                        // shows and the clock resets to 0:00.
                        Audio507690.this.updatePlayPauseButtons(true);
                        Audio507690.this.showTitleBlink();
                        if (Audio507690.this.seekBar != null) {
                            Audio507690.this.seekBar.setProgress(0);
                        }
                        Audio507690.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row's play state matches the
                // service.
                final RecyclerView.Adapter adapter = Audio507690.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached; a missing extra counts
                // as 0.
                if (Audio507690.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);
                    Audio507690.this.seekBar.setProgress(position);
                    Audio507690.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowListeningText = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; other text is blanked while the
                // player is stopped, unless the title already shows no_track.
                if (nowListeningText == null || nowListeningText.length() == 0) {
                    nowListeningText = Audio507690.this.getString(R.string.no_track);
                }
                else if (Audio507690.this.audioService != null && Audio507690.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio507690.this.statusText != null && !Audio507690.this.statusText.equals(Audio507690.this.getString(R.string.no_track))) {
                    nowListeningText = "";
                }
                Audio507690.this.setTrackTitle(nowListeningText);
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE");
                if (error != null) {
                    // An error message replaces the title; a missing message changes nothing.
                    Audio507690.this.setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Brings the cache service's records in line with the files and the player, off the UI thread.
     * For each row with a cache entry it clears a downloaded flag whose file is gone, confirms or
     * resets a DOWNLOADED state, resumes queued downloads when allowed and turns PLAYING or
     * STREAMING on other rows into STOPPED; the current row gets the player's live state. The
     * result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio507690 activity;

        @Override protected final void onCancelled() {
        }
        @Override protected final Boolean doInBackground(final Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;

            // With no playlist or no cache service there is nothing to check, and false is
            // returned.
            if (playlist == null || this.activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Both network checks are read once per run, so changes during the scan only count on
            // the next run.
            boolean cacheAvailable = NetworkUtils.isCacheAvailable();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            final AudioService audioService = this.activity.audioService;
            if (audioService != null) {
                // When the service plays another playlist, AudioItem.empty() stands in for the
                // current item, so no row counts as current.
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                AudioItem currentItem;
                if (playingThis) {
                    currentItem = audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }

                // Each pass checks isCancelled, so the cancel from onStop ends the scan between
                // rows.
                for (int i = 0, len = playlist.size(); i < len && ! isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Rows without a cache entry skip the file and queue checks but can still
                        // receive a play state below.
                        if (this.activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.downloaded) {
                                // fileExists is false whenever cacheAvailable (isCacheAvailable) is false.
                                // Then every downloaded entry is marked not downloaded.
                                boolean fileExists = cacheAvailable && this.activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                                if (! fileExists) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else {
                                // An entry in DOWNLOADED state without the flag: a present file
                                // sets the flag, a missing one drops the state to NONE; either way
                                // counts as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAvailable && this.activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads are resumed only while isDownloadAllowed, and only
                            // for downloadable, non-live items.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                                && (! playingThis || ! isCurrentItem)) {
                                // Only the current row of this playlist may keep a playing state,
                                // so any other row in PLAYING or STREAMING becomes STOPPED.
                                this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row takes the player's live state: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped player leaves the entry as
                        // it is.
                        if (playingThis && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                this.activity.audioCacheService.setState(url, state);
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                this.activity.audioCacheService.setState(url, state);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service the scan only checks downloaded files; queued downloads and
                // play states are left alone.
                for (int i = 0, len = playlist.size(); i < len && ! isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String url = item.uri;

                        if (this.activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheAvailable && this.activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                && new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                                if (! fileExists) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheAvailable && this.activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                                if (fileExists) {
                                    this.activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
        @Override protected final void onPostExecute(final Boolean result) {
            // Rows are redrawn only for a run that was not cancelled, changed something, and finds
            // the list view still present.
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
