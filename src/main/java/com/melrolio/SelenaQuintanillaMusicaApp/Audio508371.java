/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play/pause/previous/next buttons, a seek bar, shuffle and repeat controls,
 * track-info dialogs, sharing, downloads and setting a track as ringtone, notification or alarm
 * sound. onStart binds the audio service and the cache service and registers three local broadcast
 * receivers; onStop undoes all of that and asks the playlist manager to save. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by the
 * playlist manager service, whose broadcasts replace currentPlaylist and push it into the audio
 * service. Shuffle and repeat modes live in shared preferences and are applied to both the
 * activity's playlist and the service's. Once the cache service connects, a background task
 * reconciles its records with the playlist and redraws the list when anything changed.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio508371 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY name entries in this activity's own
     * preferences, written by saveListState and read by refreshList; the other keys name entries
     * in the saved-instance Bundle. Each Bundle key must match between onSaveInstanceState and
     * onCreate, or the restored value silently falls back to null, false or 0.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * These codes double as runtime-permission request codes: setWithPermission passes them to
     * ActivityCompat.requestPermissions, and onRequestPermissionsResult switches on the
     * PERMISSION_REQUEST constants below. So 1 must mean ringtone, 2 notification and 3 alarm in
     * both sets, or a grant would set the wrong sound type.
     */
    private static final int REQUEST_CODE_SELECT_RINGTONE = 1;
    private static final int REQUEST_CODE_SELECT_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SELECT_ALARM_SOUND = 3;

    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_2 = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_3 = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request once the user returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_ESSENTIAL = 50;

    /**
     * Ids of the two managed dialogs: onCreateDialog builds them once, and onPrepareDialog fills
     * or starts them on every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean active = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * -1 until onCreate resolves it through AppConfig; the share paths pass it to
     * AppConfig.getAppName for the fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;

    // Properties used for requesting necessary permissions:
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this holds the one pending sound request while
     * permissions are being asked for; -1 in either field means nothing is pending. Each grant,
     * denial, cancel and completed request resets both to -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * The playlist shown by the adapter. It is replaced by the service's own instance when the
     * bound service already holds the same playlist, and by the playlist manager's instance after
     * a load or an expansion.
     */
    private Playlist currentPlaylist;
    private Playlist.PlaylistLoader playlistLoader;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and then reused by showToast, with only its text changed
     * each time.
     */
    private Toast toast = null;
    /**
     * Fallback colors until applyThemeColors runs. The shuffle and repeat indicators use iconColor
     * when their mode is on and accentColor when it is off.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    // Info related to fetching track info:
    boolean showingTrackInfo;
    /**
     * The track-info strings fill the sections of DIALOG_TRACK_INFO. They and trackInfoScrollY are
     * written to the instance state and read back in onCreate, so an open dialog reappears with
     * the same content and scroll position after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Set from the binder's serviceRef in onServiceConnected. serviceRef.get() can return null, so
     * the uses below check for null before calling into the service.
     */
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives. onStop unbinds when either is set, so a bind that is still pending is
     * released as well.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false; // so we don't request again if we are waiting for one
    private boolean cacheBindRequested = false;
    /**
     * Non-null only after the cache connection arrives; the context-menu download paths fall back
     * to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Switches for the track context-menu entries and the toolbar share action. All are true here,
     * and a false value removes the entry or makes its menu selection do nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The visibility the next blinker tick applies to the current-time view; each tick flips it.
     */
    private boolean textBlink = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread, where dialogs can
     * be shown and removed.
     */
    private final Handler handler = new Handler();

    // For syncing the playlist data and cache data:
    private CacheSyncTask cacheSyncTask;

    // For displaying metadata about the track:
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. Non-null means a fetch is pending: it is saved in the
     * Bundle under GETTING_TRACK_INFO_KEY, so after recreation the restored progress dialog's
     * onPrepareDialog starts the fetch again. showTrackInfo and cancelling the progress dialog
     * clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The last live-stream URL whose metadata fetch failed with code -3 or -1; isNewHtml compares
     * against it so the same URL is not fetched again. It is volatile so that a write from the
     * fetch callback is visible to later reads.
     */
    volatile String lastBadHtml;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and a service consumes it and
     * resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    // Whether this activity instance is being retained across a configuration change:
    private boolean retained;

    // Whether the playlist (for this class) is loaded and expanded by the playlist manager:
    private boolean playlistExpandable;

    /**
     * The refresh menu item, or null before the menu is built or when refresh was removed from the
     * menu. startRefreshAnimation needs it to expand the item's action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was requested before refreshItem existed; onCreateOptionsMenu
     * starts the animation then. It is kept in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It follows playlistExpandable, so only playlists the
     * manager can expand offer a refresh.
     */
    private boolean refreshNeeded;

    /**
     * The last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * tell a real title from the placeholder, and it is restored into the title view in onCreate.
     */
    private String statusText;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the running AudioService; the
            // result may be null, which the checks below handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Runs first so that the seek bar, times and buttons match the service's state before
            // the playlist is reconciled.
            updateControls();

            // A reconnect to a service that is paused on this playlist restarts the blinking time
            // display, as the Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds the same playlist, the activity
            // adopts the service's instance, so both share one object with one current index and
            // order. If the service has none or an empty one, it is handed ours. A different,
            // non-empty service playlist is left alone. In the first two cases the error count is
            // reset and autoplay is turned off.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;

                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist (or it has an empty one):
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay request starts here once the service is available. A specific
                // track wins over autoPlayFirst, and both flags are cleared so refreshList does
                // not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators come from the persisted modes, which getShuffleMode and getRepeatMode
            // read from preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // A shared cache file and one specific to this activity are set before the sync task
            // starts, so the task's contains and getCacheItem lookups use these files.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio508371_cache.dat");

            // With the cache service bound, its records are reconciled with the playlist.
            CacheSyncTask task = new CacheSyncTask();
            // The task reaches the activity through this field rather than a constructor argument;
            // onStop cancels it through cacheSyncTask.
            task.activity = Audio508371.this;
            cacheSyncTask = task;
            task.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused:
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // With textBlink false the view is hidden and with it true the view is shown, so
                // successive ticks alternate and the time appears to blink.
                currentTimeView.setVisibility(textBlink ? View.VISIBLE : View.INVISIBLE);
                textBlink = !textBlink;
            }
        }
    });

    /**
     * Started by updateControls. Each run shows the service's position and reschedules itself 1000
     * ms later only while the service reports playing, so updates stop by themselves on pause or
     * stop. A position of -1 means none is known, and the time text then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the service reference is gone the updater stops without rescheduling.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onTrackClick(final int index) {
        // A negative index is ignored, so nothing is played for it.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and its item id carries the track index; onContextItemSelected decodes
        // both. The ringtone entry appears only on devices with telephony, and the info entry only
        // when the item can be read.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem trackItem = currentPlaylist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, index, 0, com.melrolio.SelenaQuintanillaMusicaApp.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.melrolio.SelenaQuintanillaMusicaApp.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, com.melrolio.SelenaQuintanillaMusicaApp.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, com.melrolio.SelenaQuintanillaMusicaApp.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, com.melrolio.SelenaQuintanillaMusicaApp.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, com.melrolio.SelenaQuintanillaMusicaApp.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(com.melrolio.SelenaQuintanillaMusicaApp.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.Audio508371_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(com.melrolio.SelenaQuintanillaMusicaApp.R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.melrolio.SelenaQuintanillaMusicaApp.R.string.Audio508371_activity_title);

        // The music controls are inflated into the stub. -1 equals View.NO_ID, so the inflated
        // root keeps the id from its own layout instead of being given a new one.
        ViewStub stub = (ViewStub) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.melrolio.SelenaQuintanillaMusicaApp.R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All the control buttons send clicks to this activity's onClick, which tells them apart
        // by view id. The play and pause fields are looked up again lazily in updatePlayButtons if
        // they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView. Its adapter is attached later by refreshList,
        // once a playlist exists.
        recyclerView = (RecyclerView) this.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        // True when the track-info dialog was open or a fetch was pending when the activity was
        // saved. It makes the playlist load below use a max age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Re-establish whether we are showing the track info dialog:
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // getParcelable returns null when the key is absent, which is the case whenever no
            // fetch was pending at save time.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored status text is put straight back into the title view, so an error or
            // now-playing text survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // There are three paths. When the manager is idle and the playlist is expandable, the
        // manager is asked to load the saved playlist. When the manager is idle and the playlist
        // is not expandable, the playlist is built at once from resources and shown. When the
        // manager is busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will supply the
        // playlist later.
        if (Audio508371_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_types, com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillisecs;
                if (showingTrackInfo == false && restoringTrackInfo == false) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, that is one day.
                    maxAgeMillisecs = 24 * 60 * 60 * 1000L;
                } else {
                    // The track info dialog is being restored, so reload the playlist right away.
                    maxAgeMillisecs = 0L;
                }

                loadPlaylistInService(maxAgeMillisecs);
            } else {
                // The playlist is built from four parallel resource arrays (files, titles,
                // descriptions, types) in the given asset folder, with the persisted shuffle and
                // repeat modes. The id is this class's name, the same id expandPlaylist gives to
                // expanded playlists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio508371/playlist_948066_456237_508371";
                expander = expander.fromResources(this, com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_files, com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_titles, com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_descriptions, com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                currentPlaylist = expander.build();

                // refreshList attaches the adapter. Autoplay can start there only if the service
                // is already bound; otherwise onServiceConnected starts it.
                refreshList();
            }
        } else {
            // After recreation, playlistExpandable and refreshNeeded were already restored from
            // the Bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_types, com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Ensure the refresh animation is displayed while expanding:
            if (Audio508371_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the icon color from the toolbar theme; onToolbarSwatchReady applies colors
        // again once the toolbar swatch is known.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio508371_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistInService(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.melrolio.SelenaQuintanillaMusicaApp.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.melrolio.SelenaQuintanillaMusicaApp.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch, forgets the item and
                // removes the managed dialog. This happens only when a task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo == true && trackInfoView != null) {
                    TextView text;
                    View heading;
                    View line;
                    // The title is always shown and falls back to track_has_no_title when it is
                    // null or empty.
                    text = (TextView) this.trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }
                    // The same pattern repeats for album, year, stream metadata and description: a
                    // non-empty value shows its heading, divider line and text, and a null or
                    // empty value hides all three. showTrackInfo sets artist, album and year to
                    // "", so for items shown through that path those sections are hidden.
                    heading = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.artist_heading);
                    line = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.artist_line);
                    text = (TextView) this.trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.album_heading);
                    line = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.year_heading);
                    line = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.description_heading);
                    line = trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout, when the
                            // ScrollView knows its content height. It happens only when the
                            // description is shown, and it restores trackInfoScrollY, which is 0
                            // for newly fetched info.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams get a network metadata fetch unless their URL is the last one that
            // failed, in which case an empty result is shown straight away. Other tracks have
            // their tags read, either from an asset file descriptor or from the stream URI.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            // onResult passes the result to showTrackInfo, which clears the fetch
                            // state and replaces the progress dialog with the info dialog.
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
                                @Override
                                public void onResult(ItemResult result) {
                                    showTrackInfo(item, result);
                                }

                                // Codes -3 and -1 remember the URL as bad, so isNewHtml skips it
                                // next time. The task itself then calls onResult with
                                // ItemResult.empty().
                                @Override
                                public void onError(String url, int code) {
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // The file's tags (or null when it cannot be read) go to the tag callback,
                        // which fills and shows the info dialog.
                        TrackInfoCallback infoTaskCallback = new Audio508371_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(infoTaskCallback);
                            trackInfoTask = task;

                            // The asset path is the item's URI, prefixed with the playlist folder
                            // when that is non-empty. For example, folder "a/b" and URI "x.mp3"
                            // give "a/b/x.mp3".
                            try {
                                String path = item.uri;
                                String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (audioFolder != null && "".equals(audioFolder) == false) {
                                    path = audioFolder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ItemResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(infoTaskCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, no track info can be had: the progress dialog is
                    // removed and the unable_to_get_track_info toast shown.
                    handler.post(new Audio508371_UnableToGetInfoToast(this));
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service so we can interact with it:
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            final Intent bindIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening to audio service broadcasts:
        if (audioServiceReceiver == null) {
            // Receivers are registered with the LocalBroadcastManager, so they only receive
            // broadcasts sent inside this app. Each is created only when the field is null, and
            // onStop sets the field back to null, so every start registers exactly one instance.
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for results of our request to actually set a ringtone:
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for changes to the playlist, so we can update the UI if necessary:
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date with whatever service reference is still held from
        // before. The reconnection's onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is requested only for expandable playlists and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && Audio508371_PlaylistManager.isSavingOrExpanding(this) == false) {
            requestSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindRequested is set also cancels a connection that has not arrived
        // yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Stop listening to broadcasts:
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again the next time updateControls, setTrackTitle or the
        // Stopped broadcast needs them.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are written each time the activity leaves the
        // foreground, so refreshList can scroll back to the same row.
        saveListState();

        retained = false;
    }

    @Override
    protected void onDestroy() {
        // A pending track-info fetch is cancelled and its item dropped before the service
        // reference is cleared.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being kept across a configuration change; onPause resets it.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int usedDefaultColor, int defaultColor) {
        // usedDefaultColor of -1 means no swatch color was used. Otherwise the music control bar
        // takes the toolbar color.
        if (usedDefaultColor != -1) {
            toolbarColor = usedDefaultColor;

            LinearLayout musicLayout = (LinearLayout) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultColor);
    }

    /**
     * Colors the transport controls, title and time texts with iconColor and the shuffle and
     * repeat indicators with accentColor. updateShuffleIcon and updateRepeatIcon later switch an
     * indicator to iconColor when its mode is on.
     */
    private void applyThemeColors(int defaultColor) {
        // -1 means the icon color is the toolbar theme's primary text color; any other value is
        // used directly. The shuffle and repeat accent is the theme's secondary color against that
        // icon color. If the theme attribute is missing (id 0), iconColor keeps its previous value
        // and accentColor equals it.
        if (defaultColor == -1) {
            // Derive the control color from the toolbar theme:
            int paletteResId = ThemeUtils.getAttrResourceId(this, com.melrolio.SelenaQuintanillaMusicaApp.R.attr.toolbar_theme);
            if (paletteResId != 0) {
                int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, paletteResId));
                iconColor = color;
            }
        }
        else {
            iconColor = defaultColor;
        }

        accentColor = iconColor;
        int paletteResId = ThemeUtils.getAttrResourceId(this, com.melrolio.SelenaQuintanillaMusicaApp.R.attr.toolbar_theme);
        if (paletteResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, paletteResId), iconColor);
        }

        ImageView playImage = (ImageView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        ImageView prevImage = (ImageView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /*
     * Permissions:
     */

    private void setWithPermission(int requestCode, int trackIndex) {
        // Check if we have write permission
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // If storage permission is already granted, the sound is set at once. Otherwise the
        // request is made, preceded by a confirm dialog when the platform wants a rationale shown,
        // and onRequestPermissionsResult finishes it. Its request code equals the
        // REQUEST_CODE_SELECT value, which selects the sound type.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field as it stands when the user taps, which still
                                // holds the code stored at the top of this method.
                                ActivityCompat.requestPermissions(Audio508371.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes other than the three sound codes set nothing, but still clear the
            // pending state.
            switch (requestCode) {
                case REQUEST_CODE_SELECT_RINGTONE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SELECT_NOTIFICATION_SOUND:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SELECT_ALARM_SOUND:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen. The
     * request then resumes in onActivityResult; declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the screen for this app only; it must match the
                        // app's package name.
                        intent.setData(Uri.parse("package:com.melrolio.SelenaQuintanillaMusicaApp"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_ESSENTIAL);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the button argument; a back
     * press or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, and
     * Settings.System.canWrite only exists from API 23 on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The grant array is empty when the request was cancelled, so the sound is set only on
            // an explicit grant. The pending state is cleared after every result, including codes
            // passed on to super.
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // When the user returns from the settings screen with the permission now granted, the
        // stored request re-enters setWithPermission, which goes on to check storage permission.
        // Otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_ESSENTIAL) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*
     * End permissions code.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index (see onTrackContextMenu); -1 marks an item
        // this activity did not add.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id identifies the chosen action:
        int groupId = item.getGroupId();
        // Groups 1 to 4 and 6 are the entries added by onTrackContextMenu; groups 11 to 19 are
        // also handled here for other items that carry those group ids. Unknown groups go to
        // super.
        switch (groupId) {
            // The item is stored and the progress dialog shown; its onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Setting a sound is a permission chain: write-settings permission first (API 23 and
            // later), then storage permission, then setSound. A disabled entry breaks out of the
            // switch and still returns true at the end.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(REQUEST_CODE_SELECT_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SELECT_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(REQUEST_CODE_SELECT_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SELECT_NOTIFICATION_SOUND, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(REQUEST_CODE_SELECT_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SELECT_ALARM_SOUND, trackIndex);
                    }
                    return true;
                }
                break;

            // The share text comes from describeTrack, with the app name as a fallback when it is
            // empty. A missing item or playlist shows an error toast instead of sharing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            String typeString = describeTrack(trackItem);
                            if (typeString.length() == 0) {
                                typeString = getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, typeString);
                        }
                        else {
                            Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                    // Only downloadable, non-live tracks can be downloaded. Other tracks fall
                    // through, and the selection still counts as handled.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // different track requests do not match an earlier PendingIntent and
                        // overwrite its extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = currentPlaylist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX", Audio508371_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that can send the manager a load
                        // intent for the same playlist file.
                        Intent loadIntent = Audio508371_PlaylistManager.createLoadIntent(this, "Audio508371_playlist.json");
                        playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with the same play intent and autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                    // Like group 11, this applies only to downloadable, non-live tracks, and
                    // queues the download without playing it.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it the selection
                // still counts as handled.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one. The error count is reset and autoplay turned off
                // before the action intent is sent.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Restart from the beginning:
                if (audioService != null && currentPlaylist != null) {
                    boolean handled = false;
                    // For the current track of the service's playlist, both the service position
                    // and the cache's stored position are reset to 0. For any other track, only
                    // the cache's stored position is reset, which needs a bound cache service. The
                    // list is redrawn so rows show the new positions.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(currentPlaylist.getUrl(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(currentPlaylist.getUrl(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the download:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group that breaks out of the switch is still reported as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.melrolio.SelenaQuintanillaMusicaApp.R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.melrolio.SelenaQuintanillaMusicaApp.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.melrolio.SelenaQuintanillaMusicaApp.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.melrolio.SelenaQuintanillaMusicaApp.R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(com.melrolio.SelenaQuintanillaMusicaApp.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(com.melrolio.SelenaQuintanillaMusicaApp.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the persisted modes: shuffle_mode_off for SEQUENTIAL
        // and shuffle_mode_on for anything else; repeat falls back to repeat_mode_off for any mode
        // other than ONE_TRACK and ALL_TRACKS.
        MenuItem item = menu.findItem(com.melrolio.SelenaQuintanillaMusicaApp.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? com.melrolio.SelenaQuintanillaMusicaApp.R.id.shuffle_mode_off : com.melrolio.SelenaQuintanillaMusicaApp.R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.melrolio.SelenaQuintanillaMusicaApp.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = com.melrolio.SelenaQuintanillaMusicaApp.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = com.melrolio.SelenaQuintanillaMusicaApp.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.melrolio.SelenaQuintanillaMusicaApp.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        switch (id) {
            // The shuffle entries leave handled false, so after the mode is changed the item is
            // also passed to super.
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);

                break;
            }
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);

                break;
            }
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.repeat_mode_off: {
                // Repeat entries take effect only while a playlist exists; otherwise they fall
                // through to super.
                if (currentPlaylist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.goto_current_track: {
                // This entry always shows the no_current_track toast.
                handled = true;

                Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.share: {
                handled = true;

                // When the service has a prepared track, the share text is "listening to" its
                // now-playing text (unless that is the "no track" text), plus its URI if
                // remote. Otherwise it uses the playlist's current item, and failing both, the
                // app name.
                String statusText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            title.equals(getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.no_track)) == false) {
                        statusText = getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.listening_to, title);
                    }

                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null && currentTrackItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += currentTrackItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    statusText = describeTrack(currentPlaylist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);

                break;
            }
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.stop: {
                // Stop needs a bound service, but the item counts as handled either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            }
            case com.melrolio.SelenaQuintanillaMusicaApp.R.id.refresh: {
                handled = true;

                // Save the list position and expand the playlist:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            default:
                break;
        }

        // Items not handled above go to super, and false is returned when super does not handle
        // them either.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 when there is no playlist, with player type 0.
        if (id == com.melrolio.SelenaQuintanillaMusicaApp.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.melrolio.SelenaQuintanillaMusicaApp.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.melrolio.SelenaQuintanillaMusicaApp.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.melrolio.SelenaQuintanillaMusicaApp.R.id.prev) {
            // When the service holds this playlist, previous and next are sent to the service.
            // Otherwise only this playlist's current index moves and the list is redrawn, without
            // starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.melrolio.SelenaQuintanillaMusicaApp.R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.melrolio.SelenaQuintanillaMusicaApp.R.id.indicator_shuffle) {
            // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE. Tapping the
            // repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change
            // shows a toast.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            String text = null;
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                text = getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.audio_shuffle_is_on);
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffle, text);
        } else if (id == com.melrolio.SelenaQuintanillaMusicaApp.R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // The modes are stored in this named preference file, while the list position uses
        // getPreferences, whose file is named after the activity class.
        return getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", MODE_PRIVATE);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example in an empty list, and is
            // stored as 0. commit writes synchronously, so the values are on disk before the
            // activity goes to the background.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE_KEY, currentPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylistInService(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles; the latter starts an expansion. The max age is passed
        // through unchanged.
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.action.LOAD", null, this, Audio508371_PlaylistManager.class);

        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508371_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    private void expandPlaylist() {
        // An expander with only folder, source, modes and id is built and handed to the manager,
        // together with the ids of the four resource arrays. The manager expands it, saves it
        // afterwards and broadcasts PLAYLIST_EXPANDED. The application context is used so the
        // request does not depend on this activity instance.
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio508371_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio508371/playlist_948066_456237_508371";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = this.getClass().getName();

        Audio508371_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_files);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID", com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_titles);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_descriptions);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.melrolio.SelenaQuintanillaMusicaApp.R.array.Audio508371_track_types);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508371_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void refreshList() {
        // The adapter is created on the first call and only given the new playlist afterwards. The
        // list then scrolls to the saved index, which defaults to 0.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, com.melrolio.SelenaQuintanillaMusicaApp.R.layout.audio_list_row_audio508371));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any requested automatic playback:
        if (currentPlaylist != null && audioService != null) {
            // Autoplay here starts only when the service is stopped, or paused on a different
            // playlist, because && binds tighter than ||. For example, a service paused on this
            // same playlist is left paused, but the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && isCurrent == false) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && isCurrent == false) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private String describeTrack(AudioItem trackItem) {
        // For example, title "Song", album "Live", artist "Band" and year "1999" give "Song (Live,
        // Band, 1999)"; with only a year the result is "Song (1999)". A remote track gets its
        // URI added after a space. Without a title, only the URI is used. The result is always
        // wrapped in the listening_to string.
        String typeString = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String albumTitle = trackItem.album;
                String albumInfo = "";
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean includeAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                if (includeAlbum || includeArtist || includeYear) {
                    albumInfo = title + " (";
                    if (includeAlbum) {
                        albumInfo += albumTitle;
                        if (includeArtist) {
                            albumInfo += ", " + artist;
                        }
                        if (includeYear) {
                            albumInfo += ", " + year;
                        }
                    } else if (includeArtist) {
                        albumInfo += artist;
                        if (includeYear) {
                            albumInfo += ", " + year;
                        }
                    } else if (includeYear) {
                        albumInfo += year;
                    }
                    albumInfo += ")";
                } else {
                    albumInfo = title;
                }

                if (trackItem.isRemote()) {
                    if (albumInfo.length() > 0) {
                        albumInfo += " ";
                    }
                    albumInfo += trackItem.uri;
                }

                typeString = albumInfo;
            } else {
                CharSequence uriText = trackItem.uri;
                if (uriText != null && uriText.length() > 0) {
                    typeString = trackItem.uri;
                }
            }
        }

        return getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.listening_to, typeString);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so the text is still saved
        // with the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL. Enum.valueOf never returns null and throws
        // IllegalArgumentException for an unknown name, so the playlist and service fallbacks
        // below are reached only when the preferences are null.
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(stateName);
        }

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with REPEAT_MODE and a default of OFF.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stateName);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void showTrackInfo(final AudioItem trackItem, final ItemResult result) {
        // The fetch state is cleared immediately. The dialog swap is posted to the UI thread,
        // where the progress dialog is removed and the info fields are filled.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // ItemResult.empty() is compared by reference, so only that shared empty
                    // instance or null counts as no metadata.
                    if (result != null && result != ItemResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With a song title, the dialog title is the track title, a blank line
                            // and the song title; for example "Radio", a line break, another line
                            // break and "Tune". The metadata text lists status, listeners, peak,
                            // maximum and bitrate on separate lines, showing "online" when status
                            // is not 0.
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        String metadataStatus = getString(result.status != 0 ? com.melrolio.SelenaQuintanillaMusicaApp.R.string.metadata_status_online :
                                com.melrolio.SelenaQuintanillaMusicaApp.R.string.metadata_status_offline);
                        shoutcast = metadataStatus + lineSeparator
                                + getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their dialog sections are hidden; only
                    // title, metadata and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String trackUrl) {
        // Returns false for a null URL and for the URL that last failed, so only those skip the
        // network fetch.
        return trackUrl != null && trackUrl.equals(lastBadHtml) == false;
    }

    // Note: Playing any one of the tracks uses this method.
    private void playTrack(int trackIndex) {
        // Sets the playlist's current index, then starts playback through a PLAY intent, but only
        // when the adapter yields an item for that index and a service is bound. When the
        // connection has dropped, the same intent is used to bind again; otherwise the controls
        // are refreshed at once.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem playTrack = null;
        if (adapter != null) {
            playTrack = (AudioItem) adapter.getItem(trackIndex);
        }
        if (playTrack != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view is looked up again on the next update.
            trackTitleView = null;

            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected and holds the same playlist as this activity, as
        // judged by Playlist.isSamePlaylist.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateControls() {
        // The seek bar is looked up on every call. When the service holds this playlist, the bar
        // is enabled, its maximum set to the duration, the title, position and total time filled
        // in, the progress updater started while playing, the seek listener attached and the
        // buttons updated. Otherwise everything is reset to 0:00 and no_track, blinking stops and
        // the list is redrawn.
        seekBar = (SeekBar) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when no title is shown yet or
                    // the title is the no_track placeholder, so a title set by a broadcast, such
                    // as an error message, is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        String position = TimeFormatter.format(seekPosition);
                        setCurrentTime(position);
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTotalTime(TimeFormatter.format(trackLength));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the progress updater:
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each update; it is only needed while the
                // service holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only seek for changes made by the user, not by the progress updater.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String position = TimeFormatter.format(progress);
                            setCurrentTime(position);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing and while the service
        // holds this playlist, play in every other case.
        boolean playing2 = playing && isPlayingPlaylist() ? true : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.play);
        }
        if (playButton != null) {
            if (playing2) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing2) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Stops the blinker and leaves the current time visible.
    private void stopBlinking() {
        // The blinker is stopped only when the current-time view has been found; the view is then
        // left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void requestSave() {
        // The manager saves the current playlist to the JSON file; its PLAYLIST_SAVED reply needs
        // no handling here.
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.action.SAVE", null, this, Audio508371_PlaylistManager.class);

        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508371_playlist.json");

        Audio508371_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists. Otherwise it sets
        // startProgressWhenReady, so onCreateOptionsMenu starts the animation later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu, so a deferred start does not fire after the
        // refresh has already finished.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Brings the service's playlist in line with the given (newly loaded) playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is simply set. If the service's playlist
        // equals ours, only the playback state is copied over. If it differs and is not the same
        // playlist, nothing changes. Otherwise the service's current track is looked up in the new
        // playlist, first as an item and then by URL, and becomes its current index when found.
        if (audioService != null && newPlaylist != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                Playlist.checkConsistency();
                if (!playlist.isEqualTo((Object) currentPlaylist)) {
                    if (!playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playlist.getCurrentIndex();
                    // The stored index is used only when it still points at the item the service
                    // is playing; -1 or a mismatch forces the search.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        // Look for the service's current track in the new playlist:
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            index = newPlaylist.indexOf(oldItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(oldItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Handing the playlist over resets the service's error count, as the other hand-offs
            // do.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffling reorders this playlist. The service's playlist is shuffled separately only
        // when its order differs from ours; when both are the same object after adoption,
        // hasSameOrder holds and it is not shuffled twice. The mode is then stored and the toast
        // shown.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the playlist and the stored preference all receive the new repeat mode, so
        // a restart or a reload reads the same value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        // SHUFFLE keeps the current drawable and uses iconColor. SEQUENTIAL and any other mode
        // show the shuffle drawable with accentColor.
        ImageButton indicatorView = (ImageButton) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.melrolio.SelenaQuintanillaMusicaApp.R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.melrolio.SelenaQuintanillaMusicaApp.R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the repeat drawable with accentColor and ONE_TRACK the repeat-one drawable with
        // iconColor. For ALL_TRACKS the second setColorFilter call replaces the first, so the
        // indicator ends up in iconColor.
        ImageView indicatorView = (ImageView) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.melrolio.SelenaQuintanillaMusicaApp.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.melrolio.SelenaQuintanillaMusicaApp.R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.melrolio.SelenaQuintanillaMusicaApp.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, com.melrolio.SelenaQuintanillaMusicaApp.R.attr.colorPrimary));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.melrolio.SelenaQuintanillaMusicaApp.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setSound(int trackIndex, int type) {
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony available when the type is ringtone. Each failure shows
        // its own toast. On success, SetRingtoneService receives the item, the playlist folder and
        // the type, and reports back through the RINGTONE_SET or ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                boolean isValidPosition = currentPlaylist.isValidIndex(trackIndex);
                AudioItem trackItem = null;
                if (isValidPosition) {
                    trackItem = currentPlaylist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", trackItem);
                        serviceIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        serviceIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.melrolio.SelenaQuintanillaMusicaApp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        boolean result = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by setSound are accepted; any other type
        // throws IllegalArgumentException.
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = com.melrolio.SelenaQuintanillaMusicaApp.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = com.melrolio.SelenaQuintanillaMusicaApp.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = com.melrolio.SelenaQuintanillaMusicaApp.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private static String getEventName() {
        // "Audio".toLowerCase() is "audio", so this always returns "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Registered from onStart to onStop. Broadcasts update the controls only while the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // The service is not playing this activity's playlist, so the UI is not updated.
                return;
            }

            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(action)) {
                String newPlaybackStateText = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE");
                intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);

                // valueOf requires the STATE extra to be a PlaybackState name; it throws for null
                // or unknown text.
                AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(newPlaybackStateText);
                switch (newPlaybackState) {
                    // While preparing, the title shows the service's now-playing text, the pause
                    // button is shown, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();

                            setTrackTitle(title);
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        // A real title is cleared, while the no_track placeholder is kept.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.melrolio.SelenaQuintanillaMusicaApp.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && statusText.equals(getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls restarts the progress updater, which stopped when
                        // playback paused or stopped.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // A pause starts the blinking time display; the Preparing, Stopped and
                        // Playing states stop it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent.
                    int seekPosition = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    String position = TimeFormatter.format(seekPosition);
                    setCurrentTime(position);
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");

                // An empty text shows "No track"; a stopped service clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && statusText.equals(getString(com.melrolio.SelenaQuintanillaMusicaApp.R.string.no_track)) == false) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both replace currentPlaylist
     * with the manager's playlist, keep the persisted modes, sync it into the service and redraw
     * the list. LOADED also asks for a save and refreshes the controls, while EXPANDED stops the
     * refresh animation. NOT_LOADED starts an expansion, and ERROR stops the animation only for
     * expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service with the
                // old playlist; a service with no playlist also counts.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // The modes are read before the replacement and written onto the new playlist, so
                // whatever modes the loaded playlist carried do not override the stored ones.
                Playlist.RepeatMode preRepeat = getRepeatMode();
                Playlist.ShuffleMode preShuffle = getShuffleMode();

                Playlist servicePlaylist = Audio508371_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    currentPlaylist = servicePlaylist;

                    currentPlaylist.repeatMode = preRepeat;
                    currentPlaylist.shuffleMode = preShuffle;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    requestSave();

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    // Reflect the current status if a track is playing or paused:
                    updateControls();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, minus the save and the control refresh.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode preRepeat = getRepeatMode();
                Playlist.ShuffleMode preShuffle = getShuffleMode();

                Playlist servicePlaylist = Audio508371_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    currentPlaylist = servicePlaylist;

                    currentPlaylist.repeatMode = preRepeat;
                    currentPlaylist.shuffleMode = preShuffle;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }

                // The animation stops even when the manager has no playlist to offer.
                stopRefreshAnimation();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf requires STATUS to be a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread after the cache service binds and reconciles each cache record with
     * the playlist. A downloaded flag whose file is gone is cleared. A DOWNLOADED state is turned
     * into the flag when the file exists and into NONE otherwise. With an audio service present,
     * queued downloads are restarted, stale PLAYING or STREAMING states become STOPPED, and the
     * track the service is playing is marked. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        Audio508371 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changes = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When the cache is not available, every file check below fails, so downloaded
                // records lose their flag.
                boolean isCachedDownloadValid = NetworkUtils.isCacheAvailable();
                boolean isQueuedDownloadValid = NetworkUtils.isDownloadAllowed();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean hasService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder empty item stands in
                    // for its current track in the isSameAs comparisons.
                    AudioItem currentItem = hasService ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked on each step, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < count && isCancelled() == false; index++) {
                        AudioItem activeItem = playlist.getItem(index);
                        if (activeItem != null) {
                            String uriString = activeItem.uri;
                            boolean isCurrentlyPlaying = activeItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                // For example, a record flagged downloaded whose local file was
                                // deleted gets setDownloaded(false) and counts as a change.
                                if (cacheItem.downloaded) {
                                    // Verify that the downloaded file still exists:
                                    boolean fileExists = isCachedDownloadValid &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (fileExists == false) {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCachedDownloadValid &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above, so a record just set to NONE is still judged by its old
                                // state here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when downloads are allowed and the
                                // track is downloadable and not a live stream.
                                if (isQueuedDownloadValid && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads:
                                    if (activeItem.isDownloadable() && activeItem.type.isLiveStream() == false) {
                                        activity.audioCacheService.queueDownload(activeItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                    // The item is marked as playing but is not the playing track:
                                    if (hasService == false || isCurrentlyPlaying == false) {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // The service's current track of this playlist is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves its record unchanged.
                            if (hasService && isCurrentlyPlaying) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState streamingCacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(uriString, streamingCacheState);
                                    changes = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run; playback states are left
                    // as they are.
                    int count = playlist.size();
                    for (int index = 0; index < count && isCancelled() == false; index++) {
                        AudioItem activeItem = playlist.getItem(index);
                        if (activeItem != null) {
                            String uriString = activeItem.uri;
                            if (activity.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.downloaded) {
                                    // Verify that the downloaded file still exists:
                                    boolean fileExists = isCachedDownloadValid &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (fileExists == false) {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCachedDownloadValid &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changes);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            if (isCancelled() == false && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
