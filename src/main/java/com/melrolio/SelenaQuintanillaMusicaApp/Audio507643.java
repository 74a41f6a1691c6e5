/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies. At create time the playlist is either built at once from array resources or, when
 * expandable, loaded or expanded by Audio507643_PlaylistManager, whose broadcasts return the list
 * through PlaylistManagerReceiver and applyLoadedPlaylist. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the service fields can be null at many points and most methods check them first. Playback state
 * reaches the UI by broadcasts into AudioServiceReceiver and by a once-a-second progress poll.
 * Long-pressing a row can set a ringtone through a two-step permission flow, share the track, or
 * open a track info dialog filled by background fetch tasks.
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
import android.graphics.drawable.Drawable;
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

/**
 * Acts as the click listener for every control button and as PlaylistAdapter's track click and
 * context menu listener, so each tap or long press on a row comes back here with the row index.
 */
public class Audio507643 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    // Broadcast Receivers
    private Audio507643.AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only between onStart and onStop: onStart registers a
     * receiver only while its field is null and onStop nulls it after unregistering, so the field
     * also serves as the registered flag.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receivers are registered with the local broadcast manager, so they only hear broadcasts sent
     * inside this app's process through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean startupFlag = true;

    /**
     * Static, so one checker instance is shared by every instance of this screen;
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu groups
    private static final int MM_SET_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected while the item id carries the track
     * index, so the group values must stay distinct. onTrackContextMenu adds only groups 1, 2, 3,
     * 4 and 6.
     */
    private static final int MM_SET_NOTIFICATION = 2;
    private static final int MM_SET_ALARM = 3;
    private static final int MM_SHARE = 4;
    private static final int MM_TRACK_INFO = 6;
    private static final int MM_DOWNLOAD_AND_PLAY = 11;
    private static final int MM_DOWNLOAD = 12;
    private static final int MM_CANCEL_DOWNLOAD = 13;
    private static final int MM_PLAY = 14;
    private static final int MM_PLAY_TRACK = 15;
    private static final int MM_PAUSE = 16;
    private static final int MM_STOP = 17;
    private static final int MM_RESET_POSITION = 18;
    private static final int MM_DELETE = 19;

    // The dialog used to view track info
    private static final int TRACK_INFO_DIALOG = 2;
    // The dialog shown to the user while we are getting track info
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Values shown in the track info dialog
    int m_trackInfoScrollY;
    /**
     * These texts are written by the fetch callbacks and setStreamTrackInfo, read by
     * onPrepareDialog, and saved and restored across recreation; a null or empty value hides that
     * row of the dialog.
     */
    String m_trackInfoTitle;
    String m_trackInfoAlbum;
    String m_trackInfoArtist;
    String m_trackInfoYear;
    String m_trackInfoShoutcast;
    String m_trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only from the menu choice until a
     * result or failure arrives, and it is saved as GettingTrackInfo so the progress dialog and
     * its fetch come back after recreation.
     */
    AudioItem m_trackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can call cancel(true)
     * on it.
     */
    TrackInfoTask m_trackInfoTask;
    /**
     * URI of the live stream whose status page last proved unusable (error -1 or -3). It is
     * written from the stream callback's onError, and reads skip a second fetch for it.
     */
    volatile String m_lastBadHtml;
    /**
     * Inflated once in onCreateDialog and kept, so onPrepareDialog and onSaveInstanceState can
     * reach the title, the optional rows and the scroll view.
     */
    private View m_trackInfoView;

    // Has our service been bound to this activity?
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
     * onStart from binding twice before the connection callback arrives, and tells onStop that
     * unbindService is needed.
     */
    private boolean bindRequested = false;

    // The services
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist.PlaylistLoader serviceHandle;
    /**
     * Mirror of serviceBound and bindRequested for the caching service connection, handled the
     * same way in onStart and onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Sync task started on each cache service connection and cancelled in onStop, so it does not
     * outlive the binding it reads from.
     */
    private CacheSyncTask cacheTask;

    // The titles list
    private Playlist playlist;

    // Player type (read from player preferences)
    private PlayerType playerType = PlayerType.STREAM;

    // Action enabled flags
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the entries added in onTrackContextMenu and the matching handlers in
     * onContextItemSelected, so turning one off removes the entry and ignores a stray selection of
     * it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * One toast is created on first use and reused, so a quick series of showToast calls replaces
     * the text of a single toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Starting values that applyThemeColors replaces. The mode indicators use the primary color
     * for an active mode and the secondary color for an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; the refresh animation
     * methods check it for null because the menu may not exist yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * A Handler created without a Looper binds to the thread that builds the activity, the main
     * thread, so runnables posted from the fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped by each blink tick so the current time alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily, so a tick that arrives before the first lookup does
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position from the service, shows it on the seek bar and time label, and posts
     * itself again on the seek bar every 1000 ms only while the service reports playing, so the
     * loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both the service and the seek bar can be gone, since onDestroy nulls the service and
            // onStop nulls seekBar; returning here ends the loop without reposting.
            if (Audio507643.this.audioService == null) return;

            if (seekBar == null) return;

            int currentPosition = Audio507643.this.audioService.getCurrentPosition();

            // The service reports -1 when no position is known, and the label then shows 0:00
            // instead of a formatted time.
            if (currentPosition != -1) {
                Audio507643.this.seekBar.setProgress(currentPosition);
                Audio507643.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                Audio507643.this.seekBar.setProgress(currentPosition);
                Audio507643.this.setCurrentTimeText("0:00");
            }
            if (Audio507643.this.audioService.isPlaying()) {
                // Update the current time once a second
                Audio507643.this.seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Elements that must be rebuilt on configuration changes.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views looked up lazily by the setters below. onStop nulls titleView and seekBar so they are
     * found again in the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * The last text passed to setTrackTitle. Several places compare it with R.string.no_track to
     * tell a real title from the placeholder, and it is saved as StatusText.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog should be visible. Its OK and cancel clear it, it is saved
     * across recreation, and when restored it makes onCreate load the playlist with the age
     * ignored.
     */
    boolean showingTrackInfo;

    // Intent extra specifying to autoplay a track at create time
    private int pendingAutoPlayTrack = -1;
    /**
     * When no track index is pending, a true value makes track 0 play once both the service and a
     * playlist are present; refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Remembers a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it then. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * The ringtone request in flight. Code 1, 2 or 3 selects ringtone, notification or alarm and
     * the index is the track row; -1 in both means none. The pair carries the request across the
     * rationale dialog, the system permission dialog and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    private int displayRotation = -1;

    // Used for toolbar color
    private int toolbarColor;

    /**
     * -1 until onCreate looks the id up; used for the share text when nothing else describes the
     * track.
     */
    int appNameId = -1;

    /*
     * Connection to the playback service
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; audioService can still come
            // out null, so the code below checks it before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist sync below, so it first shows whatever the
            // service was already playing.
            refreshPlaybackUi();
            // A service that is paused on this screen's list makes the current time blink at once,
            // matching the Paused broadcast handling.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already plays the same list, this screen adopts the
                    // service's instance so both share one current index and order; autoplay is
                    // turned off and the error count reset.
                    if (Audio507643.this.playlist.isSamePlaylist(playlist)) {
                        Audio507643.this.playlist = playlist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter albumTrackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (albumTrackAdapter != null) {
                            albumTrackAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(Audio507643.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A track asked for in the launch intent plays now that the service exists;
                // clearing the flags makes it play only once.
                if (pendingAutoPlayTrack >= 0) {
                    // We were waiting to auto-play a track
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes after any playlist swap above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /*
     * Connection to the caching service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is told both a shared cache file and this screen's own file before the
            // sync task starts. A new task is created for each connection and kept so onStop can
            // cancel it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio507643_cache.dat");
            CacheSyncTask task = new CacheSyncTask();
            task.activity = Audio507643.this;
            cacheTask = task;
            task.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cleared along with the flag when the cache service goes away.
            serviceHandle = null;
        }
    };

    /**
     * Builds "title (album, artist, year)" and leaves out empty parts. For example "Song",
     * album "A", artist "B" gives "Song (A, B)". A remote track adds a space and its uri. With no
     * title only the uri is used. The text always goes through R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            // With no title the uri alone is used, and this branch adds no remote suffix. With
            // neither title nor uri the wrapped text is built from an empty string.
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String albumArtist = item.year;
                // The three flags decide where commas go so no leading or doubled comma appears;
                // for example only artist "B" and year "C" give "Song (B, C)", and only year "C"
                // gives "Song (C)".
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                result = title;
                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasAlbumArtist) {
                            result += ", " + albumArtist;
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasAlbumArtist) {
                                result += ", " + albumArtist;
                            }
                        } else {
                            if (hasAlbumArtist) {
                                result += albumArtist;
                            }
                        }
                    }
                    result += ")";
                }
                // A remote track also carries its uri, for example "Song (A) " followed by the
                // uri, so the shared text points at the stream.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }

        int stringId = R.string.listening_to;
        String message = getString(stringId, result);

        return message;
    }

    /**
     * Second step of the ringtone flow, reached once writing system settings is allowed. It stores
     * the request, then checks the storage write permission: if missing it shows a rationale
     * dialog whose OK asks the system, or asks directly; the answer comes back in
     * onRequestPermissionsResult with the same code. If already granted it acts at once and clears
     * the pending pair.
     */
    private void handlePermissionRequest(int requestCode, int requestIndex) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = requestIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog is shown only when the platform says an explanation is due,
            // typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // In showConfirmDialog the negative button reports BUTTON2 and the
                            // positive button BUTTON1, so cancel drops the request and OK asks the
                            // system with the stored code.
                            case Dialog.BUTTON2:	// cancel
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            case Dialog.BUTTON1:	// OK
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio507643.this, permissions, pendingRequestCode);
                                break;
                            case Dialog.BUTTON3:	// unused
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                // Back or an outside tap dismisses without any button, so the request is dropped
                // here as well.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // Request the permission directly
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The system dialog's answer arrives in onRequestPermissionsResult, which reads
                // the index from pendingRequestIndex stored above.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Permission already granted. We can proceed!
            switch (requestCode) {
            // Codes 1 to 3 map to ringtone, notification and alarm, matching the codes sent from
            // onContextItemSelected and read in onRequestPermissionsResult.
            case 1:
                setRingtoneFromItem(requestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(requestIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Clearing the pair after acting keeps a later onActivityResult from repeating the
            // request.
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing a maximum age in
     * milliseconds; onCreate passes 0 to ignore the age. The manager's answer arrives as a
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent updateIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.action.LOAD",
                null, this, Audio507643_PlaylistManager.class);
        updateIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME",
                "Audio507643_playlist.json");
        updateIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(updateIntent);
    }

    /*
     * Fill the track info dialog fields for a live stream.
     */
    private void setStreamTrackInfo(AudioItem item, ItemResult status) {
        // Fills the dialog fields for a live stream from the fetched status, or from the item
        // alone when the status is null or the shared empty result.
        String shoutcastStatus;
        // The status is compared with ItemResult.empty() by reference.
        if (status != null && status != ItemResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line; for example
            // item "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
            m_trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + status.getSongTitle()
                    : item.title;
            // The status block has five lines: online or offline chosen by a non-zero status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastStatus = new StringBuilder()
                    .append(getString(status.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate))).toString();
        } else {
            // Without a usable status only the item title shows, and the empty status text hides
            // that row of the dialog.
            m_trackInfoTitle = item.title;
            shoutcastStatus = "";
        }
        m_trackInfoShoutcast = shoutcastStatus;
        // Artist, album and year are blanked so values left from an earlier file track do not show
        // for a stream.
        m_trackInfoArtist = "";
        m_trackInfoAlbum = "";
        m_trackInfoYear = "";
        m_trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's result callback and directly when a stream is known to give
     * no result, so the dialog work is posted to the handler to run on the UI thread. The pending
     * task and item are cleared first, so saved state no longer asks for a fetch.
     */
    private void showTrackInfo(AudioItem selectedItem, ItemResult status) {
        m_trackInfoTask = null;
        m_trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of hiding it, so
                    // the next request creates it again through onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setStreamTrackInfo(selectedItem, status);
                    m_trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStatusHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to the primary color and keeps the icon already set;
     * SEQUENTIAL and any other value set the shuffle icon with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        Drawable drawable;
        int srcColor;

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    srcColor = secondaryColor;
                    break;
                case SHUFFLE:
                    srcColor = primaryColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(srcColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different instance, then redraws the indicator, stores the mode under PLAYLIST_MODE and
     * shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Reshuffle if we change to a shuffled list
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the playlist held by the audio service
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // The service's list is reshuffled only when its order differs from ours or we have no
            // list. When both fields hold the same instance, the shuffle done above already leaves
            // the orders equal and is not repeated.
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist != null && !(playlist.hasSameOrder(this.playlist)) ||
                     (this.playlist == null))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        // getPreferences2 is a file shared by name, so every screen using that name reads the same
        // modes, unlike the per-activity getPreferences used for the list position.
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color. For ALL_TRACKS a theme color filter
     * is set first and then replaced by the primary SRC_IN filter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        Drawable drawable;
        int srcColor;

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    srcColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    srcColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    srcColor = primaryColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(srcColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this screen's playlist, redraws the indicator, stores
     * it under REPEAT_MODE and shows the message if one is given; menu callers pass null to skip
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument; the
        // cancel listener covers dismissal without a button.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    private void updateTransportButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this screen's list, so playback of another
        // list leaves the play button showing. Exactly one of the two buttons is visible whenever
        // both views exist.
        boolean state = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) {
            if (state) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
            if (state) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // Checks whether the cached copy of a file exists locally
    private boolean isLocalFileReady(String localPath) {
        // Maps the cache entry's file name to a local path through the service and checks that the
        // file exists; false when the service is gone or the name is null or empty. CacheSyncTask
        // calls it from a background thread.
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }

    /**
     * True unless the uri is null or equals the last stream whose status page proved unusable.
     */
    private boolean isNewStatusHtml(String html) {
        return html != null && !html.equals(m_lastBadHtml);
    }

    /**
     * First step of the ringtone flow when writing system settings is not yet allowed. It stores
     * the request and, on OK, opens this package's page of the system write-settings screen with
     * request code 50; onActivityResult checks the permission again on return.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestIndex) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = requestIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON2:	// cancel
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    case Dialog.BUTTON1:	// OK
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melrolio.SelenaQuintanillaMusicaApp"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON3:	// unused
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /*
     * Hand the freshly loaded playlist to the audio service, keeping the
     * currently playing track selected.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // isEqualTo and isSamePlaylist are different tests. When the service already shares
                // this exact list, the index recovery is skipped. When it holds another playlist
                // that is not the loaded one, the method returns and leaves the service untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index counts only if it still points at the item the service
                    // is playing. Otherwise the playing item is looked up in the loaded list,
                    // first as an item and then by uri, so a track whose stored details changed
                    // but whose uri stayed the same is still found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's own
                    // current index in place.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list before the list
                // replaces the one the service holds.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    protected void showToast(String text) {
        // Null or empty text shows nothing, so callers may pass an optional message as is.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A toolbarColor of -1 means no swatch color, so the primary color comes from the toolbar
     * theme's primary text color; any other value is used as is. The secondary color is derived
     * from the theme and the primary color when a toolbar theme exists and otherwise equals
     * primary. Controls get the primary color and both mode indicators the secondary color until
     * updateModeIndicators recolors an active one.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int ourTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (ourTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, ourTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int ourTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (ourTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, ourTheme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * Last step of the ringtone flow. It checks in turn for mounted external storage, a playlist,
     * an item at the index, a track that is not a live stream, and telephony when a phone ringtone
     * is asked for, and shows a long toast naming the first failure. On success it hands the item,
     * playlist folder and type to SetRingtoneService, whose outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        String message;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the phone ringtone needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getRingtoneTypeName throws for any type outside the three
                        // RingtoneManager types, so only those may reach this method.
                        String typeName = getRingtoneTypeName(ringtoneType);
                        message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /*
     * Play the track at the specified index
     */
    private void playTrackAt(int index) {
        // The index is set on the list before the list is handed to the service, so the service
        // starts at this track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter's item decides whether anything plays; with no adapter, no item or no
        // service only the list's current index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem pendingItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (pendingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            // startService makes the service a started one, so playback keeps going after onStop
            // unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            titleView = null;
            // When not yet bound, the same play intent is used to bind and onServiceConnected does
            // the UI refresh, so the return skips the refresh here.
            if (!(serviceBound)) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so later comparisons with
        // no_track and the saved state still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Registers a new expander, built with the current modes but without reading the track arrays
     * here, as the manager's loaded playlist, then asks the manager to expand it from the four
     * track arrays and save it after expanding. The result comes back as PLAYLIST_EXPANDED or an
     * ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent updateIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio507643_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // This folder and id must match those built in onCreate, or the saved and expanded
        // playlists would not be treated as the same list.
        playlistExpander.folder = "Audio507643/playlist_948066_456237_507643";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModeSetting();
        playlistExpander.repeatMode = getRepeatModeSetting();
        playlistExpander.id = getClass().getName();
        Audio507643_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        updateIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio507643_track_files);
        updateIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio507643_track_titles);
        updateIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio507643_track_descriptions);
        updateIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio507643_track_types);
        updateIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME",
                "Audio507643_playlist.json");
        updateIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(updateIntent);
        startRefreshAnimation();	// because action view may not yet be present
    }

    /*
     * Show list of tracks in the Audio507643 section
     */
    private void refreshList() {
        // Before onCreate finds the list view there is nowhere to show rows, so nothing else runs
        // either.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and afterwards only receives the new playlist,
        // so the row views and scroll state are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio507643));
        } else {
            PlaylistAdapter albumGroupAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (albumGroupAdapter != null) {
                albumGroupAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row saved as listIndex by savePlaybackState, or to the top when none
            // was saved.
            int groupListPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(groupListPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused while holding
                // another list. A service that is playing anything, or is paused on this list, is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The index is cleared even when nothing played, so a launch request is used at
                // most once.
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Reached after either auto-play branch; an early return above leaves the flag as it
            // was when no track 0 autoplay was pending.
            autoPlayPending = false;
        }
    }

    /**
     * A preference file shared by name, unlike getPreferences which is private to each activity
     * class; it holds the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences preferences = getPreferences2();
        Playlist.RepeatMode repeatMode = null;

        // valueOf never returns null and throws for a stored name that matches no constant, so the
        // fallbacks below run only when the preferences object is null; they then take the
        // playlist's mode, the service's mode or OFF, in that order.
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatModeSetting, for the PLAYLIST_MODE key with SEQUENTIAL as the
     * default and last fallback.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences preferences = getPreferences2();
        Playlist.ShuffleMode shuffleMode = null;

        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for refreshList to
     * scroll back to, plus the playlist's playback state name and current index. Nothing is stored
     * while the layout manager is missing.
     */
    private void savePlaybackState() {
        // Save the current position of the list
        if (layoutManager != null) {
            int firstVisibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleChild == -1) firstVisibleChild = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleChild);
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The test used throughout for whether service state belongs to this screen; it compares
        // lists with isSamePlaylist, not by identity, so a reloaded instance of the same list
        // still matches.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Settings.System.canWrite exists from API 23, the version that made writing system
        // settings a special permission; earlier versions report true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean result = true;
        // With no TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE means
        // it has none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void startRefreshAnimation() {
        // When the menu item does not exist yet, progressWhenReady makes onCreateOptionsMenu start
        // the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu creation does not start an animation
        // that was already cancelled.
        progressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. When the service plays this list the bar is enabled,
     * its maximum set to the duration, position and total shown, a missing or placeholder title
     * replaced by the now-playing text, and the once-a-second poll posted while playing. Otherwise
     * everything resets to 0:00, the no_track title and a visible play button.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field and the layout may have been
        // rebuilt.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        String caption;

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // A track that is not prepared has no duration yet, so only the progress is reset.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // A title the user already sees is kept; only a missing view, no text yet, or the
                // no_track placeholder is replaced.
                if (this.titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    caption = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    caption = "0:00";
                }
                setCurrentTimeText(caption);

                int duration = audioService.getDuration();
                if (duration != -1) {
                    caption = TimeFormatter.format(duration);
                } else {
                    caption = "0:00";
                }
                setTotalTimeText(caption);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only drags by the user seek, and only when
            // the service is playing this list; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updateTransportButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateTransportButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so they reflect the idle state as well.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot before sending the save
     * intent, and the manager writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.action.SAVE",
                null, this, Audio507643_PlaylistManager.class);
        saveIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME",
                "Audio507643_playlist.json");
        Audio507643_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping forces the time visible so it does not stay hidden after a blink; nothing
        // happens while the view has not been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    /*
     * Play the track selected in the list.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);

        String analyticsEventName = getAnalyticsEventName();
        String analyticsEventValue = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's group is the action and its id the row
     * index, which onContextItemSelected reads back. Track info is added only for a non-null item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, final int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            // The item's index in the adapter is used as the menu item id
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(MM_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                int stringId = R.string.audio_context_menu_ringtone;
                menu.add(MM_SET_RINGTONE, itemId, 0, stringId);
            }
            if (notificationEnabled) {
                int stringId = R.string.audio_context_menu_notification_sound;
                menu.add(MM_SET_NOTIFICATION, itemId, 0, stringId);
            }
            if (alarmEnabled) {
                int stringId = R.string.audio_context_menu_alarm_sound;
                menu.add(MM_SET_ALARM, itemId, 0, stringId);
            }
            if (shareEnabled) {
                int stringId = R.string.audio_context_menu_share;
                menu.add(MM_SHARE, itemId, 0, stringId);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507643_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // The parent check goes through the static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen in
        // requestWriteSettingsPermission. The screen's result does not say whether access was
        // given, so it is checked again: if allowed, the stored request moves on to the storage
        // permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both halves of the pending pair must be set, so a request cleared meanwhile is
                // not resumed.
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    handlePermissionRequest(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this screen's list to the service and plays its current index, or 0 without a
        // list, so pressing play switches the service to this list even if it was playing another.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", index);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                startService(intent);
                String analyticsEventName = getAnalyticsEventName();
                String analyticsEventValue = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays another list or none, previous and next only move this list's
            // current index and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so it flips between SEQUENTIAL and SHUFFLE
            // whatever the list object holds.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            switch (getRepeatModeSetting()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id set in onTrackContextMenu, with the item id as the track index.
     * An id of -1 and any unknown group go to the base class; every case that breaks still reaches
     * the final return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        int groupId;
        int stringId;
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            groupId = item.getGroupId();
            switch (groupId) {
                // Only the item is stored and the progress dialog shown; onPrepareDialog for that
                // dialog starts the fetch, so the fetch also restarts when the dialog is recreated
                // after rotation.
                case MM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            boolean isLiveStream = selectedItem.type.isLiveStream();
                            m_trackInfoItem = selectedItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;
                case MM_SET_RINGTONE:
                    // If writing settings is already allowed the flow goes straight to the storage
                    // permission step, otherwise it asks for that access first. Codes 1, 2 and 3
                    // here are ringtone, notification and alarm.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    } else {
                        break;
                    }
                case MM_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    } else {
                        break;
                    }
                case MM_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    } else {
                        break;
                    }
                case MM_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = describeItem(selectedItem);
                                // If no description could be built, the app name wrapped in the
                                // same listening_to text is shared.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppConfig.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                stringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            stringId = R.string.error_no_playlist;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Builds a play intent for this track carrying the playlist id, manager prefix,
                // title and a pending load intent, wraps it in a PendingIntent and gives it to the
                // cache service to fire once the download is done. When the cache service is not
                // bound, the same request is sent as a DOWNLOAD intent with autoplay on.
                case MM_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, so an existing
                            // one with older extras is not reused for a matching intent.
                            int requestId = IdGenerator.nextId();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio507643_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio507643_PlaylistManager.newLoadIntent(this, "Audio507643_playlist.json");
                            playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            // Without a PendingIntent the download is not started and the user is
                            // told the audio service could not be started.
                            if (pendingIntent == null) {
                                stringId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                // Start the cache service with a download request
                                Intent cacheIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            String analyticsEventName = getAnalyticsEventName();
                            String analyticsEventValue = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Queues a download through the bound cache service, or starts that service with a
                // DOWNLOAD intent and autoplay off.
                case MM_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI",
                                    selectedItem.uri);
                            cacheIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; otherwise nothing happens beyond the
                // shared return true.
                case MM_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                case MM_PLAY:
                case MM_PLAY_TRACK:
                    playTrackAt(itemId);
                    String analyticsEventName = getAnalyticsEventName();
                    String analyticsEventValue = getActivityTitleForAnalytics();
                    break;
                case MM_PAUSE:
                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case MM_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Seeks to 0 only for the current track of the playing list. In both branches the
                // stored position for that uri is zeroed when the cache service is bound, and the
                // rows are redrawn.
                case MM_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MM_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(selectedItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
    }

    /**
     * Inflates the controls, wires click listeners and the list, restores dialog and menu state,
     * and then sources the playlist: an expandable one is loaded through the manager unless the
     * manager is already loading or expanding, and a fixed one is built from the array resources
     * at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio507643_activity_title);

        // Populate the music controls view stub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated view with the id from its own layout.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        boolean retainedTrackInfo;
        // The keys match those written in onSaveInstanceState. A restored pending fetch item
        // counts as retained track info, which later makes the playlist load ignore the file's
        // age.
        if (savedInstanceState != null) {
            retainedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retainedTrackInfo;
            m_lastBadHtml = savedInstanceState.getString("LastBad7Html");
            m_trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (m_trackInfoItem != null) {
                retainedTrackInfo = true;
            }
            m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            retainedTrackInfo = false;
        }

        // Index of track to start playing automatically (if any)
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so nothing plays automatically.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already busy, its broadcast will deliver the list, so only the flags
        // are set here: on a fresh start they come from the resources, and a running expansion
        // restarts the refresh animation.
        if (!Audio507643_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio507643_track_types,
                    R.array.Audio507643_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = !showingTrackInfo && !retainedTrackInfo
                        ? 86400000L     // 1 day
                        : 0L;           // ignore age
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio507643/playlist_948066_456237_507643";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio507643_track_files,
                        R.array.Audio507643_track_titles,
                        R.array.Audio507643_track_descriptions,
                        R.array.Audio507643_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleModeSetting();
                playlistExpander.repeatMode = getRepeatModeSetting();
                playlistExpander.id = getClass().getName();
                // A fixed list is shown at once through refreshList, without any manager round
                // trip.
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio507643_track_types,
                        R.array.Audio507643_track_files);
            }
            if (Audio507643_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's colors until onToolbarSwatchReady
        // supplies a color.
        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its view in m_trackInfoView for onPrepareDialog, and its OK and cancel
     * clear showingTrackInfo so it is not restored later. The progress dialog's cancel stops a
     * running fetch and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(m_trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int which) {
                               showingTrackInfo = false;
                           }
                       })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                               showingTrackInfo = false;
                           }
                       })
                    .create();
            case GETTING_TRACK_INFO_DIALOG:	// Progress dialog with cancel button
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel leaves the pending item in place.
                        if (m_trackInfoTask != null) {
                            m_trackInfoTask.cancel(true);
                            m_trackInfoTask = null;
                            m_trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            // Move share feature to toolbar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If there's no refresh action, remove it from the menu
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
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
        // Cancels a running fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (m_trackInfoTask != null) {
            m_trackInfoTask.cancel(true);
            m_trackInfoTask = null;
        }
        m_trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /*
     * Handle the selection of a menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set stateHandled and skip the base class; unhandled ones, including
        // the two shuffle items, are also offered to the base class, whose answer wins when it
        // handles them.
        boolean stateHandled = false;
        boolean baseHandled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This item always reports that there is no current track.
            String message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            stateHandled = true;
            break;

        case R.id.refresh:
            // The list position and state are saved before expansion rebuilds the list.
            savePlaybackState();
            expandPlaylist();
            String action = getAnalyticsEventName();
            String value = getActivityTitleForAnalytics();
            stateHandled = true;
            break;

        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                stateHandled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                stateHandled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                stateHandled = true;
            }
            break;

        // Prefers the service's now-playing text, with the stream uri added for a remote item.
        // Without a prepared service it describes this list's current item, and an empty result
        // falls back to the app name.
        case R.id.share:
            String playing = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    playing = getString(R.string.listening_to, nowPlaying);
                }

                // Adorn with stream URL
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (playing.length() > 0) playing += " ";
                    playing += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                playing = describeItem(playlist.getCurrentItem());
            }
            if (playing.length() == 0) {
                playing = getString(R.string.listening_to,
                        AppConfig.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playing);
            startActivity(shareIntent);
            stateHandled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            stateHandled = true;
            break;
        }

        if (!stateHandled) {
            if (super.onOptionsItemSelected(item)) {
                baseHandled = true;
            }
        }
        if (baseHandled) return baseHandled;
        else if (stateHandled) return stateHandled;
        else return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause so refreshList can scroll back to it.
        savePlaybackState();
        retainingInstance = false;
    }

    /*
     * Prepare the track info dialogs for display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            // Each optional row has a heading, a divider line and a text view that are shown or
            // hidden together by whether the value is non-empty; a missing view is skipped.
            if (this.showingTrackInfo && m_trackInfoView != null) {
                TextView textView;
                View artistHeadingView;
                View albumHeadingView;
                View yearHeadingView;
                View shoutcastHeadingView;
                View descriptionHeadingView;
                View artistLineView;
                View albumLineView;
                View yearLineView;
                View shoutcastLineView;
                View descriptionLineView;

                // Set track title
                textView = (TextView) m_trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (m_trackInfoTitle != null && m_trackInfoTitle.length() > 0) {
                        text = m_trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                // Set artist name
                artistHeadingView = m_trackInfoView.findViewById(R.id.artist_heading);
                artistLineView = m_trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.artist_text);
                if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(m_trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Set album name
                albumHeadingView = m_trackInfoView.findViewById(R.id.album_heading);
                albumLineView = m_trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.album_text);
                if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(m_trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Set year
                yearHeadingView = m_trackInfoView.findViewById(R.id.year_heading);
                yearLineView = m_trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.year_text);
                if (m_trackInfoYear != null && m_trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(m_trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Set stream status
                shoutcastHeadingView = m_trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLineView = m_trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.shoutcast_text);
                if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(m_trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Set description
                descriptionHeadingView = m_trackInfoView.findViewById(R.id.description_heading);
                descriptionLineView = m_trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.description_text);
                if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // m_trackInfoScrollY can be reached.
                        final ScrollView sv = (ScrollView) m_trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, m_trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        // Runs each time the progress dialog is shown, which is where the fetch starts. Live
        // streams fetch a status page unless that uri last proved unusable; assets are read from
        // the package through a file descriptor; other items are read by uri.
        case GETTING_TRACK_INFO_DIALOG:	// fetching track info
            final AudioItem selectedItem = m_trackInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    if (isNewStatusHtml(selectedItem.uri)) {
                        m_trackInfoItem = selectedItem;
                        MetadataFetchTask.ResultCallback listener = new MetadataFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ItemResult status) {
                                showTrackInfo(selectedItem, status);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 mark the uri; other errors leave it
                                // eligible for a new fetch.
                                if (code == -1 || code == -3) {
                                    m_lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask trackInfoTask = new MetadataFetchTask(listener);
                        m_trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] {selectedItem.uri});
                        return;
                    }
                    // The status page gave no usable result last time
                    showTrackInfo(selectedItem, ItemResult.empty());
                    return;
                }
                m_trackInfoItem = selectedItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // The task and item are cleared first so saved state does not restart a
                        // finished fetch; the dialog work is posted to the handler, which runs on
                        // the UI thread.
                        m_trackInfoTask = null;
                        m_trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    // A null result falls back to the list item's own fields, and a
                                    // file without a title tag to the item's title. The description
                                    // always comes from the list item.
                                    m_trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : selectedItem.title;
                                    m_trackInfoAlbum = info != null ? info.album : selectedItem.album;
                                    m_trackInfoArtist = info != null ? info.artist : selectedItem.artist;
                                    m_trackInfoYear = info != null ? info.year : selectedItem.year;
                                    m_trackInfoShoutcast = "";
                                    m_trackInfoDescription = selectedItem.description;
                                    m_trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (selectedItem.isAsset()) {
                    AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(listener);
                    m_trackInfoTask = trackInfoTask;
                    try {
                        String filepath = selectedItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set; for example folder
                        // "F" and uri "a.mp3" give "F/a.mp3".
                        String path = playlistFolder != null && !("").equals(playlistFolder)
                                ? playlistFolder + "/" + filepath
                                : filepath;
                        // openFd throws IOException for a missing asset or one stored compressed,
                        // which the catch turns into a toast.
                        trackInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        m_trackInfoTask = null;
                        m_trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    Toast.makeText(Audio507643.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by their uri.
                StreamTrackInfoTask trackInfoTask = new StreamTrackInfoTask(listener);
                m_trackInfoTask = trackInfoTask;
                trackInfoTask.execute(new String[] {selectedItem.uri});
                return;
            }
            // Nothing to fetch, for example after a restore with no pending item, so the progress
            // dialog is removed and the user is told the track info could not be had.
            if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
            break;
        }
    }

    /*
     * Adjust the checked state of the menu items just before displaying.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuItemId;

                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleMenuItem1 = shuffleSubMenu.findItem(menuItemId);
                if (shuffleMenuItem1 != null) {
                    shuffleMenuItem1.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int resId;

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem1 = repeatSubMenu.findItem(resId);
                if (repeatMenuItem1 != null) {
                    repeatMenuItem1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only an expandable list is refreshed: by the manager's stored status, EXPANDED expands
        // again and SAVED reloads with the one-day limit, while any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio507643_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);   // 1 day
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (m_trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", m_trackInfoItem);
        }
        outState.putString("LastBad7Html", m_lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && m_trackInfoView != null) {
            View scrollView = m_trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                m_trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", m_trackInfoTitle);
        outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
        outState.putString("TrackInfoArtist", m_trackInfoArtist);
        outState.putString("TrackInfoYear", m_trackInfoYear);
        outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
        outState.putString("TrackInfoDescription", m_trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback and caching services once per start and registers each receiver only
     * if it is not already registered. onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the caching service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio507643.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // We also want to know the completion or the failure of the set ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // bindService answers later, so audioService may still be null here and the idle state can
        // show until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Unbinds
     * when bound or a bind was requested, and clears view references so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second write does not
        // overlap that work.
        if (playlistExpandable && !Audio507643_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelled before unbinding the cache service, since the task reads that service.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the playback service
        if (serviceBound || bindRequested) {
            // A bind that was only requested is also undone, since bindService registers the
            // connection even before it connects.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the caching service
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Null UI pointers
        titleView = null;
        seekBar = null;

        // Collapses the refresh view and clears progressWhenReady, so a restart does not resume an
        // animation for work it will re-request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither outcome changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action is required.
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action)) {
                // No action is taken on failure.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The playlist has been loaded from storage.
                boolean changePlaying = true;
                // Decided before playlist is replaced: changePlaying stays true only when the
                // service exists and holds no list or the same list as this screen's old one.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changePlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio507643_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored repeat and shuffle modes override whatever the loaded list
                    // carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The list is written back after the stored modes are applied.
                    savePlaylist();
                    if (changePlaying) {
                        // Switches a service that was on this list to the new instance and resets
                        // its error count.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist could not be loaded from storage. Expand it from source instead.
                expandPlaylist();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The playlist has been expanded from its source.
                boolean changePlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changePlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio507643_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (changePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh animation stops whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // No action is required.
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that matches no status.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error stops the refresh animation; save and load errors
                    // change nothing on screen.
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's list.
            if (!(isPlayingCurrentPlaylist())) {
                return;	// not our event
            }

            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE");
                intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows pause, stops blinking, zeroes the position and shows the
                    // now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateTransportButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updateTransportButtons(false);
                        stopBlinking();
                        // A real title is blanked rather than replaced by no_track, and a title
                        // that already is the placeholder stays.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateTransportButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updateTransportButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so each row follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while stopped, with a
                // real title showing, blanks the title instead, matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(action)) {
                // No action is required.
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE");
                // A null message leaves the current title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Brings the cache states of the playlist items in line with the files on disk
     * and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads the activity's fields from a
         * background thread.
         */
        Audio507643 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean doBroadcast = false;
            // Work is done only with both a playlist and a bound cache service.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // With another list playing, the comparison uses AudioItem.empty(), and every
                    // later current-item check also requires playingCurrent, so no row is treated
                    // as current.
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = playlist.size();
                    // The cancelled check ends the loop early once onStop cancels the task.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem selectedItem = playlist.getItem(i);
                        if (selectedItem != null) {
                            String filename = selectedItem.uri;
                            boolean isCurrentItem = selectedItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // A downloaded flag without a usable cache or without the file on
                                // disk is cleared. A DOWNLOADED state without the flag gets the
                                // flag when the file exists, and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    // Flagged as cached, but is it on disk?
                                    if (!(cacheAvailable && activity.isLocalFileReady(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        doBroadcast = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isLocalFileReady(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    doBroadcast = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is requested again when downloads may restart,
                                // but only for downloadable items that are not live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Requeue the download
                                    if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(selectedItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    doBroadcast = true;
                                }
                            }
                            // The current row's state is rewritten from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; any other service state
                            // leaves the row alone.
                            if (playingCurrent && isCurrentItem) {
                                // Update the state in the cache for the currently playing item
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(filename, state);
                                doBroadcast = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk check runs; play states are left
                    // unchanged.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem selectedItem = playlist.getItem(i);
                        if (selectedItem != null) {
                            String filename = selectedItem.uri;
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.isLocalFileReady(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isLocalFileReady(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                doBroadcast = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether any cache entry changed.
            return new Boolean(doBroadcast);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsNotify = (Boolean) result;
            if (!isCancelled() && needsNotify && activity.recyclerView != null) {
                RecyclerView.Adapter albumTrackAdapter = activity.recyclerView.getAdapter();
                if (albumTrackAdapter != null) {
                    albumTrackAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
