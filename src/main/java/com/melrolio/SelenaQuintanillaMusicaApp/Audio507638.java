/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous commands to a bound AudioService, while a bound
 * AudioCacheService keeps records of downloaded copies. onStart binds both services and registers
 * three local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync
 * task, unbinds the services and unregisters the receivers. When the player connects, its playlist
 * and this screen's playlist are reconciled, and the service's broadcasts then drive the seek bar,
 * time labels, title and play/pause buttons. Shuffle and repeat modes are kept in shared
 * preferences and copied into both playlists. Track context menus set a track as a ringtone,
 * notification or alarm sound after permission checks, share it, show its tag or stream metadata,
 * or manage its cached copy.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import com.melrolio.SelenaQuintanillaMusicaApp.CacheItem.CacheState;
import com.melrolio.SelenaQuintanillaMusicaApp.Playlist.PlaylistExpander;
import com.melrolio.SelenaQuintanillaMusicaApp.Playlist.PlaylistLoader;
import com.melrolio.SelenaQuintanillaMusicaApp.Playlist.PlaylistSource;
import com.melrolio.SelenaQuintanillaMusicaApp.Playlist.PlaylistTrigger;
import com.melrolio.SelenaQuintanillaMusicaApp.Playlist.RepeatMode;
import com.melrolio.SelenaQuintanillaMusicaApp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter is created in refreshPlaylistAdapter with this activity passed as both the track
 * click listener and the context menu listener, so row taps reach onTrackClick and row
 * long-presses reach onTrackContextMenu.
 */
public class Audio507638 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the parent
     * screen, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    int appNameId = -1;
    /**
     * Set only from onToolbarSwatchReady when a primary colour other than -1 arrives, and used as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing; saved under
     * "StatusText" and compared with the no_track string to decide whether a title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * Kind of the pending set-as-sound request: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * nothing is pending. It has to outlive the permission dialogs and the system settings screen,
     * and every outcome path resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track the pending set-as-sound request is for; -1 when none. It is set
     * and cleared together with permissionRequestCode.
     */
    private int permissionTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so successive messages go through one
     * Toast object whose text is replaced.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. The initial value only lasts until applyThemeColors runs at the
     * end of onCreate and again from onToolbarSwatchReady.
     */
    private int tintColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the toolbar theme's secondary text colour.
     */
    private int inactiveTintColor = -536870913;
    /**
     * Taken from the player binder in onServiceConnected and cleared in onDestroy; nearly every
     * use checks it for null first, because the binder reference can yield nothing.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only once the connection callback runs, while serviceBinding is
     * set just before bindService is called. Together they stop onStart from binding twice and
     * tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with the
     * LocalBroadcastManager: onStart creates and registers it, onStop unregisters it and sets the
     * field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private PlaylistLoader cacheHandle;
    private boolean reloadPlaylist;
    /**
     * The sync task started by the cache connection; onStop cancels it so its loop stops and
     * onPostExecute skips the list refresh.
     */
    private CacheSyncTask cacheTask;
    /**
     * These four switches decide which context menu entries onTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean menuRingtone = true;
    private boolean menuNotification = true;
    private boolean menuAlarm = true;
    private boolean menuShare = true;
    /**
     * True when the options menu keeps its refresh item; it is set for expandable playlists and
     * survives recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean progressPending;
    private boolean playlistExpandable;
    /**
     * The refresh menu item while the options menu holds one, otherwise null;
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated once for dialog 2. onPrepareDialog fills its text views and onSaveInstanceState
     * reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; both of its dismiss paths clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private boolean shareMenuVisible = true;
    private SeekBar seekBar;
    /**
     * cacheBound and cacheBindRequested play the same part for the cache service as serviceBound
     * and serviceBinding do for the player.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, when
     * the service and the playlist are both ready, then reset to -1.
     */
    private int autoPlayIndex = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on each blink tick, so successive ticks alternate the current-time label between
     * shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    private TextView trackTitleView;
    private ImageButton playButton;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where the dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private ImageButton pauseButton;
    /**
     * The runnable toggles the current-time label rather than the title; stopCurrentTimeBlink
     * stops the controller and leaves the label visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so no tick has an effect
            // until a time has been shown once.
            if (currentTimeView != null) {
                int visibility;
                TextView textView;
                // The flag starts false, so the first tick hides the label, the second shows it,
                // and so on.
                if (titleBlinkVisible) {
                    textView = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                titleBlinkVisible = titleBlinkVisible ? false : true;
            }
        }
    });
    /**
     * Keeps the seek bar and current-time label in step with playback by polling the service once
     * a second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report; the label then falls back
                // to "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // The runnable re-posts itself only while the service is playing, so the polling
                // chain ends by itself on pause or stop; refreshPlaybackUi starts a new chain.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int rotation = -1;
    /**
     * Reconciles the activity's playlist with the one the service holds and consumes any pending
     * auto-play request once the player is bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first so the seek bar and buttons reflect whatever the service
            // is doing before the playlists are reconciled.
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blinking current-time label,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (!(playlist == null || audioService == null)) {
                Playlist v = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist; a service holding the
                // same playlist hands its own object back, so both sides share one cursor and the
                // adapter is rebound to it. A different non-empty playlist is left alone.
                if (v == null || v.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(v)) {
                    playlist = v;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(v);
                    }
                }
                // An explicit auto-play index from the intent wins over reloadPlaylist; either
                // request is consumed so the next reconnection does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    reloadPlaylist = false;
                } else if (reloadPlaylist) {
                    playTrack(0);
                    reloadPlaylist = false;
                }
            }
            // Indicators are refreshed from the stored modes after reconciliation, because the
            // playlist in use may have changed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Each time the cache service connects, its cache files are named and a fresh CacheSyncTask
     * checks this playlist's cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache service gets a file shared across screens and a file of its own for this
            // screen, before the sync task reads any cache record.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio507638_cache.dat");
            CacheSyncTask task = new CacheSyncTask();
            // The task reaches the playlist and services through this reference, so it is set
            // before execute.
            task.activity = Audio507638.this;
            cacheTask = task;
            task.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheBound drops on disconnect; cacheBindRequested stays set until onStop, so
            // onStart does not bind again in the meantime.
            cacheHandle = null;
        }
    };
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are filled by showTrackInfo or the tag
     * callback, saved in onSaveInstanceState and restored in onCreate, so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as "GettingTrackInfo", and a restored
     * non-null value tells onCreate that an info request is in progress.
     */
    AudioItem currentItem;
    /**
     * The running info task, if any; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * The last stream URL whose metadata fetch failed with code -3 or -1; hasNewHtml compares URLs
     * against it so a failing stream is not fetched again.
     */
    volatile String lastHtml;

    /**
     * Builds the "listening to" share text for one item. The present album, artist and year go in
     * parentheses after the title, separated by commas; remote items get their uri appended.
     * Example: title "Song", no album, artist "A", year "1994" gives "Song (A, 1994)" inside the
     * listening_to string.
     */
    private String formatTrackText(AudioItem audioItem) {
        String last7 = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without album, artist or year the title is used bare, with no empty parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    last7 = title + " (";
                    if (hasAlbum) {
                        last7 = last7 + album;
                        if (hasArtist) {
                            last7 = last7 + ", " + artist;
                        }
                        if (hasYear) {
                            last7 = last7 + ", " + year;
                        }
                    } else if (hasArtist) {
                        last7 = last7 + artist;
                        if (hasYear) {
                            last7 = last7 + ", " + year;
                        }
                    } else if (hasYear) {
                        last7 = last7 + year;
                    }
                    last7 = last7 + ")";
                } else {
                    last7 = title;
                }
                // Remote items also carry their uri after a space, so the shared text points at
                // the stream.
                if (audioItem.isRemote()) {
                    if (last7.length() > 0) {
                        last7 = last7 + " ";
                    }
                    last7 = last7 + audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither, the formatted string wraps
                // an empty string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    last7 = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{last7});
    }

    /**
     * Entry point for setting a track as a sound once write-settings access exists. Type 1, 2 or 3
     * is remembered with the track index; if storage write permission is missing the request
     * continues in onRequestPermissionsResult, otherwise the sound is set at once.
     */
    private void requestSetAsSound(int type, final int trackIndex) {

        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Pending state is kept while a request is outstanding, because the permission result
        // callback reads permissionTrackIndex.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            boolean hasReason = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            String reason = getString(R.string.file_save_permission_request);
            // When the platform says an explanation is due, the system request is made only after
            // the user accepts the rationale dialog.
            if (hasReason) {
                showRationaleDialog(reason, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        String permission;
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE /*-1*/:
                                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                String[] permissions = new String[1];
                                int i2 = 0;
                                permissions[i2] = permission;
                                // The request code is the stored type, so
                                // onRequestPermissionsResult's cases 1 to 3 match it.
                                ActivityCompat.requestPermissions(Audio507638.this, permissions, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE /*-2*/:
                            default:
                                // Declining the rationale ends the request, so the pending type
                                // and index are cleared.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            } else {
                String[] permissions = new String[1];
                int i2 = 0;
                permissions[i2] = permission;
                // No rationale needed: the system dialog is shown directly, with the type as the
                // request code.
                ActivityCompat.requestPermissions(this, permissions, type);
                return;
            }
        }
        // already granted
        switch (type) {
            case 1:
                startSetRingtone(permissionTrackIndex, 1);
                break;
            case 2:
                startSetRingtone(permissionTrackIndex, 2);
                break;
            case 3:
                startSetRingtone(permissionTrackIndex, 4);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is in
     * milliseconds; onCreate and onRestart pass 86400000 (one day) or 0.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.action.LOAD", null, this, Audio507638_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507638_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);

    }

    /**
     * Fills the info dialog from stream metadata. The pending task and item are cleared first, so
     * a later onSaveInstanceState no longer records a fetch as running.
     */
    private void showTrackInfo(final AudioItem audioItem, final ItemResult itemResult) {
        currentTask = null;
        currentItem = null;

        if (handler != null) {
            // Work moves to the handler so dialog calls run on the UI thread whatever thread
            // delivers the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    String serverInfo;
                    // With no metadata only the item title is shown and the server section stays
                    // hidden.
                    if (itemResult == null || itemResult == ItemResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title from the server is placed two line breaks below
                        // the item title.
                        String separator = System.getProperty("line.separator");
                        if (itemResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + itemResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        serverInfo = getString(itemResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        serverInfo += separator + getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners);
                        serverInfo += separator + getString(R.string.metadata_peak_listeners, itemResult.peakListeners);
                        serverInfo += separator + getString(R.string.metadata_max_listeners, itemResult.maxListeners);
                        serverInfo += separator + getString(R.string.metadata_bitrate, itemResult.bitrate);
                        trackInfoShoutcast = serverInfo;
                    }
                    // Stream metadata carries no tag fields, so artist, album and year are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, stores it under
     * "PLAYLIST_MODE" and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist shuffle = null;
        if (audioService != null) {
            shuffle = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when its order differs from the activity's, so a
        // service holding the same, just-shuffled order is not shuffled a second time.
        if (shuffle != null) {
            shuffle.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !shuffle.hasSameOrder(playlist) : true)) {
                shuffle.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The stored mode is what getShuffleMode returns first; commit writes it synchronously.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null here, so choosing a mode from the menu shows no toast; the
        // indicator button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only switches the tint to active and keeps the current drawable; SEQUENTIAL and any
     * other mode reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The service is told first so the next track change follows the new mode; the mode is then
     * copied into the activity's playlist and stored under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted active by the SRC_IN filter
     * applied last.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE (-1) and
     * BUTTON_NEGATIVE (-2); back or an outside tap goes to cancelListener instead.
     */
    private void showRationaleDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when show is true and the service holds this playlist; otherwise
     * the play button shows. Exactly one of the two is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = (show && isPlayingPlaylist()) ? true : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than lastHtml. Example: after a stream fails with code -1,
     * lastHtml holds its URL and the next info request for it returns false, skipping the network
     * fetch.
     */
    private boolean hasNewHtml(String str) {
        return str != null && !str.equals(lastHtml);
    }

    /**
     * A cache path counts only when the cache service is bound, the path is non-empty and the
     * mapped local file exists on disk; CacheSyncTask calls this from its background thread.
     */
    private boolean isCacheValid(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Needed before set-as-sound when the platform gates system settings writes. Accepting opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * continues the request from the stored type and index.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        String reason;
        // Every type currently uses the same rationale text.
        switch (type) {
            case 1:
                reason = getString(R.string.write_settings_permission_request);
                break;
            case 2:
                reason = getString(R.string.write_settings_permission_request);
                break;
            case 3:
                reason = getString(R.string.write_settings_permission_request);
                break;
            default:
                reason = getString(R.string.write_settings_permission_request);
                break;
        }
        showRationaleDialog(reason, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String str;
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE /*-1*/:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        str = "package:";
                        intent.setData(Uri.parse(str + "com.melrolio.SelenaQuintanillaMusicaApp"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE /*-2*/:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Chooses the control tints. -1 means no colour was supplied, so the toolbar theme's primary
     * text colour is used; any other value is taken as is. The inactive tint comes from the
     * toolbar theme's secondary text colour, or equals the active tint when the theme attribute is
     * missing.
     */
    private void applyThemeColors(int i) {
        int theme;
        if (i == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            tintColor = i;
        }
        // The inactive tint starts equal to the active one so it has a value even when the theme
        // lookup below finds nothing.
        inactiveTintColor = tintColor;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), tintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for modes that are on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * ringtoneType is a RingtoneManager type (1, 2 or 4), which getSoundTypeName turns into a name
     * for the error messages. Checks run in order: storage mounted, playlist present, item found,
     * not a live stream, telephony for ringtones; the first failure shows a long toast and stops.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to copy, so they are refused before the
                    // service is started.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed without one.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its playlist folder and the type go to SetRingtoneService, which
                    // does the work off this screen.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of 0
     * (PHONE_TYPE_NONE) counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr == null) {
            return true;
        }
        if (mgr.getPhoneType() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Expanding the refresh item's action view starts the animation; without the item the request
     * is remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    /**
     * progressPending is cleared even without a menu item, so a later menu creation does not
     * restart a finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the playback controls from the service state. The seek bar is looked up again on
     * each call because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service holding another playlist, every control is reset to a
            // stopped look and the list is redrawn so no row shows as playing.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopCurrentTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are read only from a prepared player; until then the bar is
            // enabled but stays at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached yet (cleared by onStop and playTrack) or the title shows no_track, so an
                // error or blank title set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                // A duration of -1 is shown as "0:00".
                setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second polling chain for a playing track.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service plays this playlist;
                    // programmatic setProgress calls from the poller come with fromUser false and
                    // are ignored.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                            return;
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Buttons follow the service's actual playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through Audio507638_PlaylistManager.setLoadedPlaylist rather
     * than the intent; only the filename travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.action.SAVE", null, this, Audio507638_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507638_playlist.json");
        Audio507638_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is forced visible because the blink may have stopped on an invisible tick.
     */
    private void stopCurrentTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track position.
    private void syncServicePlaylist(Playlist linkedPlaylist) {
        // Nothing happens without a bound service or a loaded playlist. When the service holds no
        // playlist, the loaded one is simply installed.
        if (this.audioService != null && linkedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Index matching is needed only when the service's playlist differs from the
                // activity's; a service holding another playlist entirely is left untouched by the
                // early return.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(linkedPlaylist)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item it is
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item, then by URL. Example: the playing track moved from position 5 to 2 in
                    // the reloaded list, so indexOf yields 2.
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = linkedPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = linkedPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's cursor as it was.
                    if (linkedPlaylist.isValidIndex(playIndex)) {
                        linkedPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // play or pause marker.
                linkedPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(linkedPlaylist);
            // The error count is reset whenever the service gets a new playlist, so errors from
            // the old list do not carry over.
            this.audioService.errorCount = 0;
        }
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int id) {
        // Items carry the track position as their id and the action as their group, which
        // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone.
            if (menuRingtone && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (menuNotification) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (menuAlarm) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (menuShare) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker with the "material" key whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 comes from requestWriteSettingsPermission. The result code is not used;
        // canWriteSettings is checked again, and on success the stored request resumes through
        // requestSetAsSound, which may still ask for storage access.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestSetAsSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play and pause go to the service as intents built from
     * the service's own action names and class, so they reach the running instance.
     */
    @Override
    public void onClick(View clicked) {
        if (clicked != null) {
            int id = clicked.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service always gets this screen's playlist before play, and starts at
                    // the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for the
                // new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 means the item is not a track action and is passed
        // to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs write-settings access first; without it the user is
                    // sent through requestWriteSettingsPermission, which resumes via
                    // onActivityResult.
                    if (menuRingtone) {
                        if (canWriteSettings()) {
                            requestSetAsSound(1, position);
                            return true;
                        } else {
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (menuNotification) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, position);
                            return true;
                        } else {
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (menuAlarm) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, position);
                            return true;
                        } else {
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (menuShare) {
                        Intent intent = null;
                        int errorText = 0;
                        // Shares the formatted track text; a missing playlist or item shows an
                        // error toast instead.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String format = formatTrackText(audioItem);
                                if (format.length() == 0) {
                                    format = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", format);
                            } else {
                                errorText = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorText = R.string.error_no_playlist;
                            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // The track is remembered and the progress dialog shown;
                            // onPrepareDialog(3) then starts the fetch that fills the info dialog.
                            ai.type.isLiveStream();
                            currentItem = ai;
                            showDialog(3);
                        }
                    }
                    return true;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem3 = playlist.getItem(position);
                        // Download-and-play applies only to downloadable, non-live items.
                        if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {

                            // Separate request codes from IdGenerator keep the play and
                            // playlist-load PendingIntents distinct, since PendingIntents with
                            // equal intents and the same request code would be shared.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = audioItem3.title;

                            // This intent is what the cache service fires once the download
                            // completes: it names the track index, playlist id and manager prefix
                            // so AudioService can find the list, and it carries a PendingIntent
                            // that reloads the saved playlist file.
                            Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", position);
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX", Audio507638_PlaylistManager.getPrefix());
                            if (!(title == null || title.isEmpty())) {
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", title);
                            }
                            Intent resultIntent = Audio507638_PlaylistManager.createLoadIntent(this, "Audio507638_playlist.json");
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), resultIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download and autoplay request goes as a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAndPlay(audioItem3.uri, false, true, pendingIntent);
                                } else {
                                    Intent playbackIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    playbackIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem3.uri);
                                    playbackIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                                    playbackIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(playbackIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Queues a plain download without autoplay, under the same downloadable,
                        // non-live rule.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Restarting a track resets its stored position to 0; if it is the service's
                    // current track, the player also seeks to 0 and auto-play is turned off.
                    if (this.playlist != null && this.audioService != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop and pause act only on the service's current track of this playlist.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing is sent.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem2 = this.playlist.getItem(position);
                        if (audioItem2 != null) {
                            this.audioCacheService.cancelDownload(audioItem2.uri);
                            return true;
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem3 = this.playlist.getItem(position);
                        if (audioItem3 != null) {
                            // Deleting a cached copy goes straight to a bound cache service, or as
                            // a DELETE intent otherwise.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(audioItem3.uri);
                            } else {
                                Intent intent2 = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem3.uri);
                                startService(intent2);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Cases that break rather than return still land here, so any recognized group
            // consumes the click even when its conditions failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state, decides where the playlist comes from, then applies
        // theme colours.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio507638_activity_title);
        // The music controls come from a ViewStub; an inflated id of -1 (View.NO_ID) keeps the ids
        // from the inflated layout so findViewById can reach the controls afterwards.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, which setHasFixedSize tells the RecyclerView.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean isShowingInfo = false;
        // An appNameId of -1 means not yet set. It is then filled from AppConfig.getAppNameId
        // and later passed to AppConfig.getAppName for the share text.
        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }
        // Restored values mirror the keys written in onSaveInstanceState; a restored statusText is
        // shown again at once.
        if (savedInstanceState != null) {
            isShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isShowingInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.currentItem != null) {
                isShowingInfo = true;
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
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track to play once the service connects.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.reloadPlaylist = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist. Only a fresh start has to compute the expandable flags, since
        // a restore already has them.
        if (Audio507638_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio507638_track_types, R.array.Audio507638_track_files);
            }
            if (Audio507638_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists come from the manager's saved file. Without an info dialog
            // showing or being restored, files up to one day old (86400000 ms) are accepted;
            // otherwise a max age of 0 is passed.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio507638_track_types, R.array.Audio507638_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (!this.showingTrackInfo && !isShowingInfo) {
                    isShowingInfo = true;
                } else {
                    isShowingInfo = false;
                }
                loadPlaylist(isShowingInfo ? 86400000L : 0L);
            } else {
                // Fixed playlists are built right away from the resource arrays, with this class's
                // name as the playlist id and the stored modes applied.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.folder = "Audio507638/playlist_948066_456237_507638";
                PlaylistExpander expander = builder.fromResources(this, R.array.Audio507638_track_files, R.array.Audio507638_track_titles, R.array.Audio507638_track_descriptions, R.array.Audio507638_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume
        // on this screen.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
     * fetched. Managed dialogs are created once per id and reused until removeDialog, while
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Both dismiss paths clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so a late result has no task to report to.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            currentItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a refresh requested before the
        // menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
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

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled so its callback does not post dialogs for a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        currentItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The flag starts true, meaning the item was handled here; cases that set it false let the
        // superclass handle the item.
        boolean showTrackInfo = true;
        String listenText;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                showTrackInfo = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                showTrackInfo = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                showTrackInfo = false;
                break;
            case R.id.share:
                listenText = "";
                // Without a prepared player the share text comes from the playlist's current item;
                // with one, from the service's now-playing text plus the uri of a remote item.
                // When both give nothing, the app name is shared.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            listenText = formatTrackText(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String trackName = audioService.getNowPlayingText();
                    if (!(trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track)))) {
                        listenText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listenText.length() > 0) {
                            listenText = listenText + " ";
                        }
                        listenText = listenText + currentItem.uri;
                    }
                }
                if (listenText.length() == 0) {
                    listenText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", listenText);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                showTrackInfo = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                showTrackInfo = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                showTrackInfo = false;
                break;
        }

        return showTrackInfo || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and playback cursor current even if the
        // process is later killed.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        final ScrollView sv;
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            // Each optional section (artist, album, year, server info, description) is shown with
            // its heading and divider only when its text is non-empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View v;
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String str;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        str = getString(R.string.track_has_no_title);
                    } else {
                        str = this.trackInfoTitle;
                    }
                    textView.setText(str);
                }
                v = this.trackInfoView.findViewById(R.id.artist_heading);
                View lv = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.album_heading);
                lv = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.year_heading);
                lv = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.description_heading);
                lv = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (lv != null) {
                    lv.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is restored in a posted runnable because the new text has not
                    // been laid out yet, and scrollTo before layout would be clamped.
                    sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for currentItem. Live streams query server metadata, asset
            // tracks read tags from the packaged file, and any other track reads tags from its
            // uri.
            final AudioItem audioItem = this.currentItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose URL last failed is shown straight away with empty metadata
                    // instead of being fetched again.
                    if (hasNewHtml(audioItem.uri)) {
                        this.currentItem = audioItem;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ItemResult itemResult) {
                                Audio507638.this.showTrackInfo(audioItem, itemResult);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 remember the stream as bad, so hasNewHtml skips
                                // fetching it again. The task then delivers ItemResult.empty().
                                if (code == -3 || code == -1) {
                                    lastHtml = url;
                                }
                            }
                        });
                        // The task is kept so the progress dialog's cancel and onDestroy can stop
                        // it.
                        currentTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ItemResult.empty());
                    return;
                }
                this.currentItem = audioItem;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // The task counts as finished once tags arrive, so a later save does not
                        // record it as running.
                        currentTask = null;
                        currentItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // The title and description come from the list item; artist,
                                    // album and year from the tags, blank when unreadable.
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                                    trackInfoAlbum = info != null && info.album != null ? info.album : "";
                                    trackInfoYear = info != null && info.year != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    currentTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // "Audio507638/playlist_948066_456237_507638" and uri "a.mp3" give
                        // "Audio507638/playlist_948066_456237_507638/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.currentItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, ItemResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets have their tags read from the
                // uri.
                StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callback);
                currentTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no track to fetch, such as after a restore that saved none, the progress dialog
            // is removed instead of staying up.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                shuffleItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = subMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code is the set-as-sound type, and grantResults[0] of 0 is
                // PERMISSION_GRANTED; types map to sound types 1, 2 and 4 as in requestSetAsSound.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return. A manager status of EXPANDED triggers a new
        // expansion; SAVED reloads the saved file if it is at most one day old.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio507638_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved so onCreate can restore currentItem.
        if (this.currentItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.currentItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is captured only while the
        // info dialog is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a preference change made elsewhere applies.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The START intent is used for binding with BIND_AUTO_CREATE, so the service is created if
        // needed; the flags prevent a second bind while one is under way.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // The playlist manager receiver gets load, save, expand and error results.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Runs after the receivers are registered so no broadcast is missed between the refresh
        // and registration.
        refreshPlaybackUi();
    }



    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists, and only when isSavingOrExpanding
        // reports the manager idle.
        if (this.playlistExpandable && !Audio507638_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache task is cancelled before unbinding, since it uses the cache service.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Either flag means a bind call was made, so unbindService is needed even if the
        // connection never completed.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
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
        // Cached views are dropped so the next start looks them up again, and the refresh
        // animation stops because the menu may be rebuilt.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchTextColor) {
        // A primary colour of -1 leaves the controls background unchanged, but the tint is still
        // reapplied from the swatch text colour.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background check that brings this playlist's cache records in line with the files on disk
     * and with the player's state. It returns whether any record changed, so onPostExecute redraws
     * the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio507638 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            Playlist playlist = this.activity.playlist;
            boolean modified = false;

            if ((playlist != null) && (this.activity.audioCacheService != null))
            {
                // When isCacheAvailable reports false, every cached flag below is cleared, even if
                // the file still exists.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                final AudioService audioService = this.activity.audioService;
                if (audioService != null)
                {
                    // Only the service's current item in this same playlist counts as selected;
                    // for another playlist AudioItem.empty() is compared and matches no track.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // The loop ends early once the task is cancelled, leaving later tracks
                    // unchecked.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem currentItem2 = playlist.getItem(i);
                        if (currentItem2 != null)
                        {
                            String str = currentItem2.uri;
                            boolean isItemTheSelected = currentItem2.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(str))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(str);
                                if (cacheItem.downloaded)
                                {
                                    // A cached record stays cached only while cached copies are
                                    // available and its file exists; otherwise it is marked as not
                                    // cached.
                                    if (!(cacheAvailable && this.activity.isCacheValid(cacheItem.fileName)))
                                    {
                                        this.activity.audioCacheService.setDownloaded(str, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when cached copies are
                                    // available and its file is present; otherwise the record falls
                                    // back to NONE. Either way this counts as a change.
                                    if (cacheAvailable && this.activity.isCacheValid(cacheItem.fileName))
                                    {
                                        this.activity.audioCacheService.setDownloaded(str, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(str, CacheState.NONE);
                                    }

                                    modified = true;
                                }
                                CacheState currentState = cacheItem.state;
                                // Queued items start downloading only when isDownloadAllowed
                                // allows it, and never for live streams or for items that are not
                                // downloadable.
                                if ((downloadAllowed) && (currentState == CacheState.QUEUED)) {
                                    if (currentItem2.isDownloadable() && !currentItem2.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(currentItem2.uri);
                                    }
                                }
                                else if (((currentState == CacheState.PLAYING) || (currentState == CacheState.STREAMING)) && (
                                        (!isCurrentPlaylist) || (!isItemTheSelected))) {
                                    this.activity.audioCacheService.setState(str, CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The selected track's record follows the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves it unchanged.
                            if ((isCurrentPlaylist) && (isItemTheSelected))
                            {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(str, CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        this.activity.audioCacheService.setState(str, CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(str, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; playback states are left
                    // alone.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem currentTrack = playlist.getItem(i);
                        if (currentTrack != null)
                        {
                            String str = currentTrack.uri;
                            if (this.activity.audioCacheService.contains(str))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(str);
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheAvailable && this.activity.isCacheValid(cacheItem.fileName)))
                                    {
                                        this.activity.audioCacheService.setDownloaded(str, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCacheValid(cacheItem.fileName))
                                    {
                                        this.activity.audioCacheService.setDownloaded(str, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setState(str, CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ((playlist != null) && (this.activity.audioCacheService == null));
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            boolean modified = ((Boolean) paramObject).booleanValue();
            // A cancelled task or an unchanged cache leaves the list as it is.
            if ((!isCancelled()) && (modified) && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is swapped: the service should receive the new list
                // when it has none or still holds the old one, and should keep a list from another
                // screen.
                boolean savePlaying = (Audio507638.this.audioService != null) && ((Audio507638.this.audioService.getPlaylist() == null) || (Audio507638.this.audioService.getPlaylist().isSamePlaylist(Audio507638.this.playlist)));
                RepeatMode repeatMode = Audio507638.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio507638.this.getShuffleMode();
                Playlist linkedPlaylist = Audio507638_PlaylistManager.getLoadedPlaylist();
                if (linkedPlaylist != null)
                {
                    // The loaded list takes the stored modes, since the file's modes may be out of
                    // date.
                    Audio507638.this.playlist = linkedPlaylist;
                    Audio507638.this.playlist.repeatMode = repeatMode;
                    Audio507638.this.playlist.shuffleMode = shuffleMode;
                    Audio507638.this.syncServicePlaylist(Audio507638.this.playlist);
                    Audio507638.this.refreshPlaylistAdapter();
                    Audio507638.this.updateShuffleIndicator(Audio507638.this.getShuffleMode());
                    Audio507638.this.updateRepeatIndicator(Audio507638.this.getRepeatMode());
                    // Saving straight after loading keeps the file in step with the modes and
                    // cursor just applied.
                    Audio507638.this.savePlaylist();
                    if (savePlaying)
                    {
                        Audio507638.this.audioService.setPlaylist(Audio507638.this.playlist);
                        Audio507638.this.audioService.errorCount = 0;
                    }
                    Audio507638.this.refreshPlaybackUi();
                    // If the service is already paused on this playlist, the current-time label
                    // starts blinking as the Paused broadcast would do.
                    if ((Audio507638.this.audioService != null) && (Audio507638.this.isPlayingPlaylist()) && (Audio507638.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Audio507638.this.titleBlinker != null)) Audio507638.this.titleBlinker.start();
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too-old saved file is rebuilt from the resource arrays.
                Audio507638.this.expandPlaylist();
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, but without a save, because expandPlaylist asked for
                // SAVE_AFTER_EXPANDING. The animation stops even when no playlist came back.
                boolean savePlaying = (Audio507638.this.audioService != null) && ((Audio507638.this.audioService.getPlaylist() == null) || (Audio507638.this.audioService.getPlaylist().isSamePlaylist(Audio507638.this.playlist)));
                RepeatMode repeatMode = Audio507638.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio507638.this.getShuffleMode();
                Playlist linkedPlaylist = Audio507638_PlaylistManager.getLoadedPlaylist();
                if (linkedPlaylist != null)
                {
                    Audio507638.this.playlist = linkedPlaylist;
                    Audio507638.this.playlist.repeatMode = repeatMode;
                    Audio507638.this.playlist.shuffleMode = shuffleMode;
                    Audio507638.this.syncServicePlaylist(Audio507638.this.playlist);
                    Audio507638.this.refreshPlaylistAdapter();
                    Audio507638.this.updateShuffleIndicator(Audio507638.this.getShuffleMode());
                    Audio507638.this.updateRepeatIndicator(Audio507638.this.getRepeatMode());
                    if (savePlaying)
                    {
                        Audio507638.this.audioService.setPlaylist(Audio507638.this.playlist);
                        Audio507638.this.audioService.errorCount = 0;
                    }
                }
                Audio507638.this.stopRefreshAnimation();
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only an expansion error has a visible effect here, stopping the refresh
                    // animation; save and load errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio507638.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (!Audio507638.this.isPlayingPlaylist()) return;
            RecyclerView.Adapter adapter;
            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE");
                intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // A track being prepared shows its title, switches to the pause button and
                    // resets the bar until positions arrive.
                    case Preparing:
                        if (Audio507638.this.audioService != null) {
                            Audio507638.this.setTrackTitle(Audio507638.this.audioService.getNowPlayingText());
                        }
                        Audio507638.this.updatePlayPauseButtons(true);
                        Audio507638.this.stopCurrentTimeBlink();
                        if (Audio507638.this.seekBar != null) Audio507638.this.seekBar.setProgress(0);
                        Audio507638.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio507638.this.seekBar == null) {
                            Audio507638.this.seekBar = (SeekBar) Audio507638.this.findViewById(R.id.seekbar);
                        }
                        if (Audio507638.this.seekBar != null) Audio507638.this.seekBar.setProgress(0);
                        Audio507638.this.setCurrentTime("0:00");
                        Audio507638.this.updatePlayPauseButtons(false);
                        Audio507638.this.stopCurrentTimeBlink();
                        // A stopped player blanks the title unless it already shows no_track.
                        if ((Audio507638.this.statusText != null) && (!Audio507638.this.statusText.equals(Audio507638.this.getString(R.string.no_track))))
                        {
                            Audio507638.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing needs the full refresh because duration and the polling chain
                        // are set up there.
                        Audio507638.this.refreshPlaybackUi();
                        Audio507638.this.updatePlayPauseButtons(true);
                        Audio507638.this.stopCurrentTimeBlink();
                        break;
                    case Paused:
                        Audio507638.this.updatePlayPauseButtons(false);
                        // While paused the current-time label blinks. Every other state calls
                        // stopCurrentTimeBlink, which leaves the label visible.
                        if (Audio507638.this.titleBlinker != null) Audio507638.this.titleBlinker.start();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows so their play markers follow.
                adapter = Audio507638.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the bar and label directly, without waiting for the
                // next poll.
                if (Audio507638.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);
                    Audio507638.this.seekBar.setProgress(seekPosition);
                    Audio507638.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a non-empty text that arrives while the player is
                // stopped and a title is showing blanks the title, matching the Stopped case.
                if ((trackTitle != null) && (trackTitle.length() != 0))
                {
                    if ((Audio507638.this.audioService != null) && (Audio507638.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio507638.this.statusText != null) && (!Audio507638.this.statusText.equals(Audio507638.this.getString(R.string.no_track))))
                    {
                        trackTitle = "";
                    }
                }
                else trackTitle = Audio507638.this.getString(R.string.no_track);

                Audio507638.this.setTrackTitle(trackTitle);
            }
            else
            {
                // Errors replace the title with the service's message; track changes need nothing
                // here because state broadcasts follow.
                if ((!"com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(action)) &&
                        ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(action)))
                {
                    String trackTitle = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE");
                    if (trackTitle != null) Audio507638.this.setTrackTitle(trackTitle);
                }
            }
        }
    }

    /**
     * Takes a RingtoneManager type (1, 2 or 4) and throws IllegalArgumentException for anything
     * else; startSetRingtone only passes those three.
     */
    private String getSoundTypeName(int paramInt)
    {
        int i;
        switch (paramInt) {
            default:
                throw new IllegalArgumentException("Invalid type: " + paramInt);
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
        }
        return getString(i);
    }

    private void setTotalTime(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index with this playlist. The
     * item is looked up through the adapter, so nothing plays before refreshPlaylistAdapter has
     * set one.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackNum) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the new track's
            // now-playing text.
            trackTitleView = null;
            // When not yet bound, binding with the same intent lets onServiceConnected refresh the
            // UI once the service is ready; when bound, the refresh happens now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }


    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state see the latest title.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Starts a fresh build of the playlist from the resource arrays in the manager service, which
     * saves the result and answers with PLAYLIST_EXPANDED or an ERROR broadcast. The base playlist
     * carrying folder, id and modes is handed over through setLoadedPlaylist before the service
     * starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio507638_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.folder = "Audio507638/playlist_948066_456237_507638";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio507638_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507638_track_files);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507638_track_titles);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507638_track_descriptions);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507638_track_types);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507638_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the list to the current playlist, creating the adapter on first use, then scrolls to
     * the position saved by savePlaybackState.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio507638));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A pending auto-play runs only when the service is stopped, or paused on a playlist
            // that isSamePlaylist reports as different from this one; either way the request is
            // consumed so it fires at most once.
            if (this.autoPlayIndex >= 0) {
                boolean differentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !differentPlaylist)) {
                    playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else if (!this.reloadPlaylist) {
                // Without an auto-play request or reloadPlaylist there is nothing to start.
                return;
            } else {
                boolean differentPlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !differentPlaylist2)) {
                    playTrack(0);
                }
            }
            this.reloadPlaylist = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", 0);
    }

    /**
     * The stored mode wins; getString returns the OFF default when the key is absent, so the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        RepeatMode mode2 = null;
        if (preferences != null) {
            mode2 = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode2 != null) {
            return mode2;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default under the "PLAYLIST_MODE" key.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode2 = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode2 = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode2 != null) {
            return mode2;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row (-1 when none, saved as 0), plus the playlist's playback
     * state and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True whenever the bound service holds a playlist that isSamePlaylist matches, whether or not
     * audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
}
