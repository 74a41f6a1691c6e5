/*
 * Runs the playlist screen: it shows the tracks in a RecyclerView, drives playback by sending
 * intents to the bound AudioService, and follows download state through the bound
 * AudioCacheService. The playlist is either built straight from resource arrays or, when
 * expandable, obtained from Audio507663_PlaylistManager, which answers a load or expand request
 * with a local broadcast and hands the result over through its static current playlist. Playback
 * state comes back through AudioServiceReceiver broadcasts and the service connection, which
 * update the seek bar, buttons and title. Bindings and receivers set up in onStart are released in
 * onStop, and track info goes from progress dialog 3 into dialog 2.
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
 * Shows the playlist and the playback controls, and drives playback through the bound AudioService.
 */
public class Audio507663 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Dialog ids for the managed-dialog calls. Dialog 3 is the spinner shown while track info is
     * fetched; its onPrepareDialog starts the lookup, and showTrackInfo later removes it and opens
     * dialog 2 with the results. Dialog 2 is built once in onCreateDialog and refilled in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu groups
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * The ringtone, notification and alarm groups also serve as the permission request code in
     * requestStoragePermission, and onRequestPermissionsResult maps each one back to its
     * RingtoneManager type, so these three values must stay distinct.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int DETAILS_MENU_GROUP = 6;
    /**
     * Each context-menu item carries its group here and the track position as its item id;
     * onContextItemSelected switches on the group and reads the position back from the id.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int LISTEN_MENU_GROUP = 14;
    private static final int LISTEN_ONLY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_LOCAL_MENU_GROUP = 19;

    /**
     * Set in onCreate. onStart registers the three receivers with it and onStop unregisters them,
     * so broadcasts arrive only between those two calls and only when sent through the same
     * in-process manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this screen shares it; isToolbarEnabled returns it, and false
     * would make the base class hide the action bar.
     */
    private static boolean enabled = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it with the material style, so
     * Up shows when a class named in activity_000_classes loads as an Activity.
     */
    private static AndromoActivity.ParentChecker sharedActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last action bar colour other than -1 from onToolbarSwatchReady, also painted onto the music
     * controls panel.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved as StatusText across recreation, and other
     * code compares it with no_track to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * may still be set while serviceBound is false; most paths test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same pattern as serviceBound and bindRequested: the requested flag stops onStart from
     * binding a second time before the connection callback arrives, and onStop unbinds when either
     * is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers only the null
     * ones, and onStop unregisters and clears them.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager unusedHolder;
    /**
     * Created in the cache connection callback, so one runs per bind; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog. While it is null, updateTrackInfoViews
     * and the scroll capture in onSaveInstanceState do nothing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2. onSaveInstanceState reads it from the live ScrollView and saves
     * it, onCreate restores it, updateTrackInfoViews scrolls back to it, and
     * prepareTrackInfoDialog resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The five section texts of dialog 2. A null or empty text hides that section's heading,
     * divider and text; all five are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. Set before showDialog(3), saved under GettingTrackInfo so
     * a recreated screen still treats track info as active, and cleared by clearPendingState or by
     * cancelling the progress dialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value; when they are equal the metadata
     * fetch is skipped and an empty result is shown. Saved under LastBad7Html. Being volatile, a
     * write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Computed by Playlist.isExpandable from the track types and files arrays. When true the
     * playlist goes through the manager: it is saved in onStop, reloaded or expanded again in
     * onRestart, and the refresh action is offered.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are present, in
     * refreshList or onServiceConnected, and the flag is then cleared; onCreate resets it to
     * false.
     */
    private boolean pendingAutoLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action whose expanded action view serves as the loading indicator; null before the
     * menu is built or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * replay it once the item exists. Saved as StartProgressWhenActionReady so a recreated screen
     * shows it again.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * restored from NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown or about to be; its OK button and its cancel reset it. Saved so
     * the dialog's state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows, replaced whole on each PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast; after onServiceConnected adopts the service's copy it can be the very object the
     * service holds.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private Playlist.PlaylistLoader cacheConnectionTarget;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons, which both fill these only while
     * they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource of the app name used in share texts; -1 until onCreate asks AppConfig.
     */
    int appNameId = -1;
    /**
     * A ringtone request waiting for a permission: pendingPermissionRequest holds the menu group
     * (ringtone, notification or alarm) and pendingPermissionType the track position; -1 in both
     * means nothing is pending. They survive the trip through the settings screen (request 50) and
     * the runtime permission dialog, and every path that ends the request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Found again on each updateSeekBarAndTime call, since onStop clears it together with
     * trackTitleView.
     */
    private SeekBar seekBar;
    /**
     * One Toast reused by showToast, so a new message changes the text of the toast already
     * created instead of making another.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Colour of active controls and of an active shuffle or repeat indicator. Both colours start
     * at a fixed value until applyToolbarColors in onCreate replaces them.
     */
    private int shuffleColorOn = -536870913;
    /**
     * Colour of inactive indicators; applyToolbarColors sets it to the toolbar theme's secondary
     * text colour, or leaves it equal to shuffleColorOn when there is no toolbar theme.
     */
    private int themeColor = -536870913;
    /**
     * serviceBound is set by the connection callback; bindRequested is set when bindService is
     * called, so onStart and playTrackAt don't bind again before the callback. onStop unbinds when
     * either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both adding its entry in onTrackContextMenu and acting on it in
     * onContextItemSelected; showShareAction decides whether the share action stays in the options
     * menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink step gives the current time label; each step uses it and then
     * flips it.
     */
    private boolean timeVisibleToggle = false;
    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity, the
     * main thread; track info results are posted here because they touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track from the AutoPlayTrack intent extra, to play once the playlist and the service are
     * both ready; -1 means none. Consumed by refreshList or onServiceConnected, whichever first
     * finds both present.
     */
    private int autoPlayTrack = -1;

    /**
     * The Binder connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                final ComponentName name,
                final IBinder binder) {
            // The binder is cast to ServiceBinder; the null checks below cover serviceRef yielding
            // no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync below, so the controls reflect what the service is
            // doing at the moment of binding.
            updateSeekBarAndTime();
            if (audioService != null) {
                // A paused service on this playlist makes the current time blink, the same as the
                // Paused state broadcast does.
                if (isPlayingPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist without autoplay. A service
                // already holding the same playlist wins instead: the screen adopts the service's
                // object so the list shows its current track and state. A service on another
                // playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending AutoPlayTrack wins over the generic auto-load, and both are cleared so
                // the track starts once. Example: AutoPlayTrack 3 plays index 3, leaving
                // autoPlayTrack at -1 and pendingAutoLoad false. This runs only with a playlist
                // present; otherwise refreshList handles it once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoLoad = false;
                } else if (pendingAutoLoad) {
                    playTrackAt(0);
                    pendingAutoLoad = false;
                }
            }

            // The indicators are read from preferences again now that a service exists.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // audioService is kept; only the flag changes, so the next onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * The Binder connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                final ComponentName name,
                final IBinder binder) {
            // As with the audio connection, the binder's serviceRef yields the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The cache file names are set before the reconcile task starts, so the task reads the
            // records kept in these files.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio507663_cache.dat");

            // With the cache service bound, its records are reconciled with the playlist.
            playlistCacheTask = new PlaylistCacheTask();
            // The task reads the activity's fields directly in doInBackground, so this must be set
            // before execute.
            playlistCacheTask.activity = Audio507663.this;
            playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheConnectionTarget = null;
        }
    };

    // Toggles the current time between visible and invisible while playback is paused.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label between visible and invisible; startProgressUpdates stops
            // the blinking and leaves the label visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((timeVisibleToggle ? View.VISIBLE : View.INVISIBLE));
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time about once a second. It reposts itself only while
     * the service reports playing, so a pause or stop ends the loop, and updateSeekBarAndTime
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // -1 means the service has no position: the bar is still given -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, any non-empty album, artist and year are
     * added in that order inside parentheses; for example title "Song", artist "B" and year "1994"
     * give "Song (B, 1994)". A remote item then gets its source appended after a space. Without a
     * title only the source is used. The result always goes through listening_to.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String trackInfo = audioItem.title;
            if ((trackInfo != null) &&
                    (trackInfo.length() > 0)) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String track = audioItem.year;

                // Empty strings count as missing, so they never add a separator: album "A", an
                // empty artist and year "1990" give "Title (A, 1990)".
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasTrack = (track != null) && (track.length() > 0);

                if (hasAlbum || hasArtist || hasTrack) {
                    trackInfo += " (";

                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }

                        if (hasTrack) {
                            trackInfo += ", " + track;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += artist;
                            if (hasTrack) {
                                trackInfo += ", " + track;
                            }
                        } else {
                            if (hasTrack) {
                                trackInfo += track;
                            }
                        }
                    }

                    trackInfo += ")";
                }

                // Remote items also carry their uri after a space: title "Song" with no other
                // fields becomes "Song" followed by the uri.
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += audioItem.uri;
                }

                text = trackInfo;
            } else {
                final String address = audioItem.uri;
                if (!((address == null) ||
                        (address.length() <= 0))) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * WRITE_EXTERNAL_STORAGE is needed before a sound can be set. The pending pair is stored first
     * because the answer arrives asynchronously; when the permission is already held the sound is
     * set at once and the pair is cleared.
     */
    private void requestStoragePermission(
            final int ringtoneType,
            final int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = itemIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation is shown first and the
            // request is made only after OK; Cancel, any other button or dismissing the dialog
            // drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored group is the request code, read back in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio507663.this, new String[]{ permission }, pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }

                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No rationale needed: the system dialog is requested straight away, with the
                // group as request code.
                ActivityCompat.requestPermissions(this, new String[]{ permission }, ringtoneType);
            }
        } else {
            // Maps the group to its RingtoneManager type; any other value sets nothing but still
            // clears the pair below.
            switch (ringtoneType) {
                case RINGTONE_MENU_GROUP: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_MENU_GROUP: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_MENU_GROUP: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, accepting it only if it is not older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes
     * 86400000 ms (24 hours) or 0, and onRestart passes 1000*60*60*24, the same 24 hours.
     */
    private void startLoadPlaylistService(final long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.LOAD",
                null, this, Audio507663_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME",
                "Audio507663_playlist.json");
        loadPlaylistIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Shows the track info dialog for a finished lookup. The pending state is dropped at once, and
     * the rest runs on uiHandler. itemResult may be null or ItemResult.empty(); both give a
     * title-only dialog with no stream section. Audio507663_ResultCallback hands stream results here.
     */
    static void showTrackInfo(
            final Audio507663 owner,
            final AudioItem audioItem,
            final ItemResult itemResult) {
        // The pending state is cleared at once, before the posted work runs, so the progress
        // dialog's cancel and onDestroy no longer see a lookup in progress.
        clearPendingState(owner);

        if (owner.uiHandler != null) {
            owner.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so the spinner is built afresh the
                    // next time dialog 3 is shown.
                    owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcastInfo = "";
                    // The empty result is compared by identity with ItemResult.empty(), which
                    // onPrepareDialog passes when a stream fetch is skipped.
                    if ((itemResult != null) &&
                            (itemResult != ItemResult.empty())) {
                        final String newline = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line, so
                        // "Radio" with song "Now Song" shows "Radio", a blank line, then "Now
                        // Song"; otherwise the title is the item's alone.
                        owner.trackInfoTitle = ((itemResult.getSongTitle().length() > 0)
                                ? audioItem.title + newline + newline + itemResult.getSongTitle() :
                                audioItem.title);

                        // Five lines: online when status is non-zero, else offline, then current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each from its format string.
                        shoutcastInfo =
                                owner.getString((itemResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        owner.getString(R.string.metadata_current_listeners, itemResult.currentListeners,
                                                itemResult.uniqueListeners) + newline +
                                        owner.getString(R.string.metadata_peak_listeners, itemResult.peakListeners) + newline +
                                        owner.getString(R.string.metadata_max_listeners, itemResult.maxListeners) + newline +
                                        owner.getString(R.string.metadata_bitrate,
                                                itemResult.bitrate);
                    } else {
                        owner.trackInfoTitle = audioItem.title;
                    }

                    owner.trackInfoShoutcast = shoutcastInfo;

                    // Stream lookups carry no artist, album or year, so those three sections are
                    // hidden.
                    owner.trackInfoArtist =
                            owner.trackInfoAlbum =
                                    owner.trackInfoYear =
                                            "";
                    owner.trackInfoDescription = audioItem.description;

                    // The scroll reset comes before showDialog, so onPrepareDialog scrolls the new
                    // content to its top.
                    prepareTrackInfoDialog(owner);
                    owner.showingTrackInfo = true;

                    owner.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /** Drops the lookup that was pending, once its result or its failure is in. */
    static void clearPendingState(final Audio507663 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
    }

    /** A dialog for a new item opens scrolled to its top. */
    static void prepareTrackInfoDialog(final Audio507663 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2 from the track info fields. Each section's heading, divider and text are shown
     * together only when its text is non-empty, and are hidden together otherwise. Before the
     * dialog's view exists this does nothing, and onPrepareDialog fills it.
     */
    static void updateTrackInfoViews(final Audio507663 owner) {
        if (owner.showingTrackInfo &&
                (owner.trackInfoView != null)) {
            // An empty title still shows a line, the track_has_no_title text, unlike the other
            // sections, which hide.
            TextView textView = (TextView) owner.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((((owner.trackInfoTitle != null) &&
                        (owner.trackInfoTitle.length() > 0))
                        ? owner.trackInfoTitle
                        : owner.getString(R.string.track_has_no_title)));
            }

            // texts and views are index-aligned, and views[i][2] is the text view that receives
            // texts[i].
            final String[] texts = {owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear,
                    owner.trackInfoShoutcast, owner.trackInfoDescription};
            final int[][] views = {
                    {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                    {R.id.album_heading, R.id.album_line, R.id.album_text},
                    {R.id.year_heading, R.id.year_line, R.id.year_text},
                    {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                    {R.id.description_heading, R.id.description_line, R.id.description_text}};
            for (int i = 0; i < texts.length; i++) {
                final boolean hasContent = ((texts[i] != null) && (texts[i].length() > 0));
                for (int id : views[i]) {
                    View view = owner.trackInfoView.findViewById(id);
                    if (view != null) {
                        view.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                    }
                }
                TextView text = (TextView) owner.trackInfoView.findViewById(views[i][2]);
                if (hasContent && (text != null)) {
                    text.setText(texts[i]);
                }
            }

            final ScrollView scrollView = (ScrollView) owner.trackInfoView.findViewById(R.id.scrollview);
            // The scroll position is restored only when there is a description, and the restore is
            // posted so it runs after the new text has been laid out.
            if ((scrollView != null) && (texts[4] != null) && (texts[4].length() > 0)) {
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, owner.trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with shuffleColorOn; SEQUENTIAL sets the plain
     * shuffle icon in themeColor, and any other mode does the same and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = themeColor;
                    break;
                }

                case SHUFFLE: {
                    color = shuffleColorOn;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates both the screen's playlist and the service's, which may be separate objects. The
     * service copy is reshuffled only when its order differs from the screen's freshly shuffled
     * list, or there is no screen list, so an object shared by both is shuffled once. The mode is
     * saved under PLAYLIST_MODE with commit, which writes synchronously, and a non-empty message
     * is shown.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in themeColor, ONE_TRACK the repeat-one icon in
     * shuffleColorOn, and ALL_TRACKS the plain icon whose final filter, set after the switch, is
     * shuffleColorOn. Any other mode takes the OFF look and returns.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = themeColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColorOn;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = shuffleColorOn;
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist, refreshes the indicator and saves
     * it under REPEAT_MODE; onClick cycles through the modes with a toast, the options menu sets
     * one without.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode repeatMode,
            final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(
            final String text,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the flag is true and the service holds
     * this screen's playlist. Callers pass audioService.isPlaying(), or a fixed true or false, so
     * a paused or stopped service shows play.
     */
    private void updatePlayPauseButtons(final boolean activityVisible) {
        final boolean isPlaying = (activityVisible &&
                isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new, so its
     * fetch is skipped.
     */
    private boolean isNewBadHtml(final String html) {
        return ((html != null) &&
                !html.equals(lastBadHtml));
    }

    /**
     * Used when Settings.System.canWrite says no. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues with the storage step;
     * Cancel or dismissing drops the pending pair.
     */
    private void requestWriteSettingsPermission(
            final int ringtoneType,
            final int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            final DialogInterface dialog,
                            final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.melrolio.SelenaQuintanillaMusicaApp"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if ((message != null) &&
                (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * swatchColor -1 means shuffleColorOn takes the toolbar theme's primary text colour, keeping
     * its old value when there is no toolbar theme; any other value is used as given. themeColor
     * starts equal to shuffleColorOn and becomes the theme's secondary text colour when a toolbar
     * theme exists. Play, pause, prev, next, the title and both times take shuffleColorOn; the two
     * indicators take themeColor.
     */
    private void applyToolbarColors(final int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                shuffleColorOn = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            shuffleColorOn = swatchColor;
        }

        themeColor = shuffleColorOn;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), shuffleColorOn);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColorOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleColorOn);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleColorOn);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColorOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColorOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleColorOn);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and item, not a live
     * stream, and telephony when setting a ringtone; each failure shows its own toast. Only then
     * does SetRingtoneService get the item, the playlist folder and the type. Example: a device
     * without telephony asking for TYPE_RINGTONE gets unable_to_set_ringtone_on_wifi, while a
     * notification sound goes through.
     */
    private void setRingtoneFromItem(
            final int itemId,
            final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Makes the track current, hands the whole playlist to the service and starts it with the play
     * action and the index. The item is taken from the adapter, so nothing plays before
     * refreshList has created one, and without a service nothing happens beyond setting the index.
     * When the connection is down it binds again with the same intent; otherwise the controls
     * refresh at once.
     */
    private void playTrackAt(final int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = ((adapter != null) ? (AudioItem) adapter.getItem(track) : null);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", track);

                startService(intent);

                // Clearing the cached view makes the next title update look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndTime();
                }
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Returns the fixed name audio_event, the lower-cased type plus "_event".
     */
    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the type of ringtone, as text.
     *
     * @param ringtoneType The type of ringtone to use in a text message.
     * @return A localized text string describing the ringtone type.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int typeId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                typeId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                typeId = R.string.ringtone;
                break;
            }

            // Callers pass only the three RingtoneManager types; any other value throws.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(typeId);
    }

    private void setTrackTitle(final String title) {
        // The field is updated even when the view can't be found, so the saved StatusText still
        // holds the title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Hands the manager a playlist skeleton through the static setCurrentPlaylist, then asks it to
     * fill the skeleton from the resource arrays and save it. PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast ends the spinner started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio507663_PlaylistManager.class);

        // The skeleton carries the asset folder and the saved shuffle and repeat modes; the
        // manager fills in its tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio507663/playlist_948066_456237_507663";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();
        Audio507663_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager reads the tracks from these four resource arrays and writes the result to
        // the JSON file named below.
        expandIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio507663_track_files);
        expandIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio507663_track_titles);
        expandIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio507663_track_descriptions);
        expandIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio507663_track_types);
        expandIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME",
                "Audio507663_playlist.json");
        expandIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist; it returns at
     * once when the RecyclerView hasn't been found. The list then scrolls to the listIndex saved
     * by saveListPosition in the activity's own preferences, a different file from getPrefs.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio507663);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        boolean samePlaylist;

        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // paused track of this playlist is not restarted. Example: a service paused on this
        // playlist with autoPlayTrack 2 plays nothing, and autoPlayTrack is still cleared to -1.
        if ((playlist != null) &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With nothing to autoplay the method returns, leaving pendingAutoLoad as it was.
                if (!pendingAutoLoad) {
                    return;
                }

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            pendingAutoLoad = false;
        }
    }

    /**
     * A named file, separate from the activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the repeat mode for this playlist from the mode name persisted in
     * preferences
     *
     * @return The repeat mode; playlist > audio service > OFF
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        String repeatModeName;
        if (preferences != null) {
            repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A missing key gives OFF, so the playlist and service fallbacks below apply only when
            // getPrefs returns null; a stored name that is not a mode makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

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
     * Get the shuffle mode for this playlist from the mode name persisted in
     * preferences
     *
     * @return The shuffle mode; playlist > audio service > SEQUENTIAL
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        String shuffleModeName;
        if (preferences != null) {
            shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // As with the repeat mode, the SEQUENTIAL default means the fallbacks run only without
            // preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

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
     * Saves the first completely visible row, 0 when none is, plus the playlist's playback state
     * and current index when there is a playlist. Runs on every pause and before a refresh, so
     * refreshList can restore the scroll.
     */
    private void saveListPosition() {
        SharedPreferences preferences;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells you if the player is currently playing a playlist (so we don't
     * confuse the Play button with Pause & Resume.
     *
     * @return true if the player is currently playing the audio contained in
     * this activity's playlist, false if not
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below Android 6.0 there is no runtime check for writing settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh action into its progress view. While there is no menu item yet,
     * progressActive stays true so onCreateOptionsMenu shows the progress when the item appears.
     */
    private void showRefreshProgress() {
        progressActive = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Clears progressActive even without an item, so a request still waiting for its item is
     * dropped too.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Syncs the playback seek bar & track information to the audio service.
     */
    private void updateSeekBarAndTime() {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) &&
                    isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Before the service has prepared the track there is no duration, so only the
                // progress is reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no view is cached yet, there
                    // is no title, or it is the no_track placeholder, so a title that came from a
                    // broadcast is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(time);

                    // A duration of -1 shows 0:00.
                    final int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);

                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set on every call. Only drags by the user seek, and only while
                // this playlist is playing; the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    final SeekBar seekBar,
                                    final int progress,
                                    final boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(final SeekBar seekBar) { }

                            @Override
                            public final void onStopTrackingTouch(final SeekBar seekBar) { }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist or no service: the controls reset to 0:00 and no_track,
                // blinking stops and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startProgressUpdates();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Schedule an intent to save the playlist.
     */
    private void savePlaylistService() {
        final Intent savePlaylistIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.SAVE",
                null, this, Audio507663_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME",
                "Audio507663_playlist.json");

        // The manager takes the playlist through its static current playlist, so it is set before
        // the intent starts the service.
        Audio507663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops the blinking of the current time and shows it again.
     */
    private void startProgressUpdates() {
        if ((blinkHelper != null) &&
                (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the current track and state
     * when the service was already playing the same playlist.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if ((audioService != null) &&
                (loadedPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist differs from this screen's and is also another
                // playlist than the loaded one, the method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Finds the playing item in the loaded list: the service's own index is used
                    // while it still points at the current item, else the item is searched by
                    // item, then by uri. Example: service index 4 now holds another item and the
                    // playing item sits at 2 in the loaded list, so 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that isValidIndex rejects, such as -1, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's playback state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist, which then simply takes the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Listens for Intents from the service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist or none, so this
            // screen's controls follow only its own playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE");
                intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);

                // The state arrives by name and is turned back into the enum.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing: the title takes the service's text and pause shows ahead of
                    // playback, while position and blinking reset.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startProgressUpdates();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped: a real title is cleared to empty, while the no_track placeholder
                    // stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startProgressUpdates();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing: the full refresh also restarts the once-a-second updater.
                    case Playing: {
                        updateSeekBarAndTime();
                        updatePlayPauseButtons(true);
                        startProgressUpdates();

                        break;
                    }

                    // Paused: play shows and the current time starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the list so the rows can reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and label to the broadcast position, 0 when the extra is missing.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field; the field is reached through
                // Audio507663.this below.
                String statusText = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. When the service is stopped while a real title
                // shows, the new text is dropped to empty, as in the Stopped case.
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (Audio507663.this.statusText != null) &&
                            !Audio507663.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }

                setTrackTitle(statusText);
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                final String error = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            final String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Carries the manager's load, expand, save and error answers. The new playlist is read from
     * the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            final String action = intent.getAction();

            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and holds
                // either no playlist or the same playlist as before.
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // The saved modes override whatever the stored playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio507663_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // The loaded list is saved again at once with the modes just applied.
                    savePlaylistService();

                    // A service that had nothing or the old copy of this playlist takes the new
                    // object.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // As on connect, a paused service on this playlist makes the time blink.
                    updateSeekBarAndTime();
                    if ((audioService != null) &&
                            isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so it is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding, and the seek bar is not refreshed;
                // the spinner from expandPlaylist ends below.
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio507663_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Ends the spinner even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the spinner; load and save errors pass silently.
                final String status = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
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
     * Reconciles the cache records of the playlist's items with the files on disk and with what
     * the service is playing, on a background thread. It returns true when any record changed, and
     * onPostExecute then redraws the list. It reads the activity's fields through activity.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio507663 activity;

        @Override
        protected final Boolean doInBackground(final Void[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if ((playlist != null) &&
                    (activity.audioCacheService != null)) {
                // Both conditions are read once for the whole pass.
                final boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    final boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() when the service holds another playlist, so no item of
                    // this one counts as playing.
                    final AudioItem playingItem = (isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    final int numItems = playlist.size();

                    AudioItem audioItem;
                    String sourceUri;
                    CacheItem cacheItem;
                    CacheItem.CacheState audioCacheState;

                    boolean isPlayingItem;

                    for (int index = 0; ((index < numItems) &&
                            !isCancelled()); ++index) {
                        audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        sourceUri = audioItem.uri;
                        isPlayingItem = audioItem.isSameAs(playingItem);

                        // Only items the cache already has a record for are reconciled; others
                        // stay without one.
                        if (activity.audioCacheService.contains(sourceUri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(sourceUri);
                            // With the downloaded flag set, it is dropped when the cache is
                            // unavailable, the record has no file name, or the file is gone.
                            if (cacheItem.downloaded) {
                                // If the downloaded file no longer exists, drop the downloaded flag.
                                if (!(cacheAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()))) {
                                    activity.audioCacheService.setDownloaded(sourceUri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark as downloaded when the file exists, otherwise reset the state.
                                if (!(cacheAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()))) {
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setDownloaded(sourceUri, true);
                                }

                                changed = true;
                            }

                            audioCacheState = cacheItem.state;

                            // QUEUED items are queued again when downloads are allowed and the
                            // item is downloadable and not a live stream. A PLAYING or STREAMING
                            // record for an item that isn't playing becomes STOPPED. Example: the
                            // service moved from track 1 to track 2, so track 1's STREAMING record
                            // turns STOPPED.
                            if (downloadAllowed &&
                                    (audioCacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if (((audioCacheState == CacheItem.CacheState.PLAYING) ||
                                    (audioCacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!isPlayingPlaylist ||
                                            !isPlayingItem)) {
                                activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The playing item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the record is
                        // left and changed is not set.
                        if (isPlayingPlaylist &&
                                isPlayingItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, since nothing can be playing.
                    final int numItems = playlist.size();

                    AudioItem audioItem;
                    String sourceUri;
                    CacheItem cacheItem;

                    for (int index = 0; ((index < numItems) &&
                            !isCancelled()); ++index) {
                        audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        sourceUri = audioItem.uri;

                        if (activity.audioCacheService.contains(sourceUri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(sourceUri);
                            if (cacheItem.downloaded) {
                                // If the downloaded file no longer exists, drop the downloaded flag.
                                if (!(cacheAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()))) {
                                    activity.audioCacheService.setDownloaded(sourceUri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark as downloaded when the file exists, otherwise reset the state.
                                if (!(cacheAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()))) {
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setDownloaded(sourceUri, true);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task wasn't cancelled; onStop cancels it, so
         * a stopped screen skips the redraw.
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            final boolean changed = result.booleanValue();
            if (!isCancelled() &&
                    changed &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* == AndromoActivity overrides ================================================================ */
    @Override
    protected void setContentView() {
        // Called by the base onCreate, before this class's onCreate looks up the views below.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false, so the base class leaves the status bar colour alone.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507663_activity_title);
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
    protected boolean isParentReachable() {
        // Up shows only with the material style and when a class from getParentClassNamesArray
        // loads as an Activity.
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class tries these parent class names in order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* == AndromoActivity lifecycle ============================================================ */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate sets the content view and the action bar first, so the views below
        // exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507663_activity_title);

        // The music controls are inflated into the stub; -1 is View.NO_ID, which keeps the
        // inflated layout's own id. When nothing inflates, the stub is hidden.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            final View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // One listener, this activity, serves every control, and onClick switches on the view id.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list must exist in audio_main, since refreshList, playTrackAt and the receivers call
        // into it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        boolean trackInfoActive;

        // Restoring: the track info texts, scroll, title, spinner request, refresh action and
        // expandable flag come back from the bundle.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was still running counts as track info being active, which later picks
            // a load max age of 0.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();

        // AutoPlayTrack asks for a track to start once playback can; -1 when absent.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoLoad = false;

        // When the manager is not already loading or expanding, this screen decides how the
        // playlist is obtained; otherwise it waits for the manager's broadcast.
        if (!Audio507663_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio507663_track_types, R.array.Audio507663_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // An expandable playlist is loaded from the saved JSON, accepting a copy at most
                // 86400000 ms (24 hours) old, or with a max age of 0 while track info is shown or
                // being fetched.
                startLoadPlaylistService((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
            } else {
                // A playlist that isn't expandable is built straight from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio507663/playlist_948066_456237_507663";
                expander = expander.fromResources(this, R.array.Audio507663_track_files, R.array.Audio507663_track_titles, R.array.Audio507663_track_descriptions,
                        R.array.Audio507663_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                // The id is the class name here and in expandPlaylist, so both builds match under
                // isSamePlaylist.
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // With the manager busy, a fresh start only recomputes the flags (a restore keeps the
            // saved ones) and shows the spinner if an expand is under way; the pending broadcast
            // delivers the playlist.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio507663_track_types, R.array.Audio507663_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio507663_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded here and again by onDelayedAdLoad after the base class's delay.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme; the base onPostCreate repeats
        // this through onToolbarSwatchReady and also colours the panel.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with a START intent; the request flag keeps later calls from
        // binding twice before onServiceConnected.
        if (!serviceBound &&
                !bindRequested) {
            bindRequested = true;

            final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Once connected, the cache binding starts PlaylistCacheTask.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error;
            // each receiver is made only while its field is null.
            IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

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
            // The manager's answers for this screen's playlist, all under the Audio507663 action
            // prefix.
            IntentFilter filter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once; a service not yet bound shows the reset state until its
        // callback runs.
        updateSeekBarAndTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are saved on every pause, so refreshList can
        // restore them.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving it or expanding it (an expand saves afterwards).
        if (playlistIsExpandable &&
                !Audio507663_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistService();
        }

        // Cancelled so a late result doesn't redraw a stopped screen.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds even when only a request was made, so a bind still pending is released; both
        // flags are cleared together.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);

            serviceBound =
                    bindRequested =
                            false;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // Unregister receivers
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

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed, and any replay request is cleared with it.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled, and the pending item and service reference are
        // dropped before the base class tears down and removes the ad callback.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist: the ads refresh, then an EXPANDED manager status
        // triggers a new expand, and a SAVED status a reload that accepts a copy up to
        // 1000*60*60*24 ms (24 hours) old. Any other status does nothing.
        if (playlistIsExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio507663_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startLoadPlaylistService(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a running lookup's item is saved; its presence is what onCreate treats as track
        // info still active.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while dialog 2 is up; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo &&
                (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* == View.OnClickListener ===================================================================== */

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Each tap moves to the next repeat mode, read from preferences: OFF to ONE_TRACK,
                // ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, each with its toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode nextRepeatIs = getRepeatModeSetting();
                    switch (nextRepeatIs) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    break;
                }

                // SEQUENTIAL turns shuffle on, and any other mode turns it off.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                // Play hands the service this playlist and starts its current track, or track 0
                // without a playlist; unlike playTrackAt it does not rebind when the connection is
                // down.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX",
                                ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                // Pause and stop only send their action to the service.
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                // While this playlist plays, the service steps back; otherwise only the list's
                // current index moves and the list redraws, with no playback.
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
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

                    break;
                }

                // Same as prev but forward, marked as a manual step.
                case R.id.next: {
                    if (isPlayingPlaylist()) {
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

                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track position set in onTrackContextMenu. -1 is not one of
        // these entries, so it goes to super.
        final int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The group says which action was picked.
        final int groupId = menuItem.getGroupId();

        // The item is stored as pending and dialog 3 opened; its onPrepareDialog then starts the
        // lookup.
        if (groupId == DETAILS_MENU_GROUP) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }

            return true;
        }

        switch (groupId) {
            // Sound entries first make sure settings may be written, then storage; either step may
            // leave through a dialog and continue in onActivityResult or
            // onRequestPermissionsResult.
            case RINGTONE_MENU_GROUP: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_MENU_GROUP, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP, itemId);
                    }
                }

                return true;
            }

            case NOTIFICATION_MENU_GROUP: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_MENU_GROUP, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, itemId);
                    }
                }

                return true;
            }

            case ALARM_MENU_GROUP: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_MENU_GROUP, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_MENU_GROUP, itemId);
                    }
                }

                return true;
            }

            // Sends the item's text as plain text with ACTION_SEND; an empty text falls back to
            // listening_to with the app name.
            case SHARE_MENU_GROUP: {
                if (showShareMenu) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            }

            // Builds the play intent handed to the cache as its autoplay intent, wrapped in a
            // PendingIntent, along with a nested PendingIntent that loads the saved playlist. With
            // a bound cache service the request goes straight to it, otherwise through a DOWNLOAD
            // intent with AUTOPLAY set.
            case DOWNLOAD_AND_PLAY_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching earlier ones
                        // that differ only in their extras.
                        int downloadRequestCode = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;
                        final String trackTitle = audioItem.title;

                        Intent downloadIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY",
                                null, this, AudioService.class);
                        downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", itemId);
                        downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio507663_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) &&
                                !trackTitle.isEmpty()) {
                            downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", trackTitle);
                        }

                        // Lets the service reload the playlist when it is started from the download.
                        Intent loadPlaylistIntent = Audio507663_PlaylistManager.createLoadIntent(this, "Audio507663_playlist.json");
                        downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, downloadIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadActionIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadActionIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                                downloadActionIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                                downloadActionIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadActionIntent);
                            }

                            // Leaves the switch for the analytics lines below; a null
                            // PendingIntent instead shows the toast and returns true.
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            }

            // Queues a download without playing; live streams and items that aren't downloadable
            // are ignored.
            case DOWNLOAD_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case CANCEL_DOWNLOAD_MENU_GROUP: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                return true;
            }

            // Both listen entries play the track and leave the switch for the analytics lines.
            case LISTEN_ONLY_MENU_GROUP:
            case LISTEN_MENU_GROUP: {
                playTrackAt(itemId);
                break;
            }

            // Pause and stop act only when this row is the current track of the playlist the
            // service holds; other rows do nothing.
            case PAUSE_MENU_GROUP: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                return true;
            }

            case STOP_MENU_GROUP: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }

                return true;
            }

            // For the playing row the service seeks to 0 and the cache's stored position resets;
            // for any other row only the stored position resets, which needs the cache service.
            // The list redraws when either happened.
            case REWIND_MENU_GROUP: {
                boolean rewound = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                            }

                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                return true;
            }

            // Deletes the local copy through the bound cache service, or through a DELETE intent
            // while unbound.
            case DELETE_LOCAL_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteLocalIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteLocalIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);

                            startService(deleteLocalIntent);
                        }
                    }
                }

                return true;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Reached only through the break statements above.
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the write-settings screen. If writing is now allowed and a request is pending, it
        // moves on to the storage permission; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) &&
                        (pendingPermissionType != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is either pinned to the action bar with the share icon or removed.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only for an expandable playlist, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends through the base class overload, which lets the menu show.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the saved modes each time the menu opens; a repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatModeSetting()) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        switch (menuItem.getItemId()) {
            // Repeat entries need a playlist; without one the base class handles them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }

                break;
            }

            // Shuffle entries always apply, and the base class's result is returned.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(menuItem);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(menuItem);
                break;
            }

            // The share text comes from the prepared service's now-playing text plus a remote
            // item's uri, whatever playlist the service holds; without a prepared service it comes
            // from the screen's current item; and when still empty it is listening_to with the app
            // name.
            case R.id.share: {
                String statusText = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    final String serviceNowPlaying = audioService.getNowPlayingText();

                    if ((serviceNowPlaying != null) &&
                            (serviceNowPlaying.length() > 0) &&
                            !serviceNowPlaying.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, serviceNowPlaying);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) &&
                            audioItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }

                        statusText += audioItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    statusText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);

                startActivity(shareIntent);

                break;
            }

            // Saves the scroll first, then rebuilds the playlist from resources with the spinner.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Shows the no_current_track message on every tap.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            default: {
                result = super.onOptionsItemSelected(menuItem);

                break;
            }
        }

        return result;
    }

    /* == PlaylistAdapter.TrackClickListener ========================================================== */
    @Override
    public final void onTrackClick(final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);

            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(
            final ContextMenu menu,
            final int position) {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back.
        // An invalid position builds no entries; a missing item gets the generic header and no
        // details entry.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(DETAILS_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs telephony; notification and alarm don't.
                if (showRingtoneMenu &&
                        hasTelephony()) {
                    menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The base onPostCreate calls this with the primary colour and -1: the panel behind the
     * controls takes the action bar colour, and -1 makes applyToolbarColors derive the control
     * colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(
            final int actionbarColor,
            final int statusbarColor) {
        if (actionbarColor != -1) {
            toolbarColor = actionbarColor;

            final LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(statusbarColor);
    }

    /**
     * Runs after the base class's one-second delay and loads the ad into the same layout as
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case DIALOG_TRACK_INFO: {
                // The view is kept so updateTrackInfoViews and onSaveInstanceState can reach its
                // sections and scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        // OK and cancel both mark dialog 2 closed, so a recreated
                                        // screen does not reopen it.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // An indeterminate spinner; cancelling it cancels a running lookup, drops the pending
            // item and removes the dialog so it is rebuilt next time.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return progressDialog;
            }

            default: {
                return super.onCreateDialog(i);
            }
        }
    }

    @Override
    protected void onPrepareDialog(
            final int id,
            final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Refills the sections from the current fields each time dialog 2 is shown.
            case DIALOG_TRACK_INFO: {
                updateTrackInfoViews(this);
                break;
            }

            // Starts the lookup for the pending item by kind: live streams fetch stream metadata
            // unless the uri equals lastBadHtml, in which case an empty result shows at once;
            // assets read tags from the packaged file; everything else reads tags from the uri.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            MetadataFetchTask streamTask = new MetadataFetchTask(new Audio507663_ResultCallback(this, audioItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ audioItem.uri });
                            return;
                        }

                        showTrackInfo(this, audioItem, ItemResult.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;

                    final TrackInfoCallback trackInfoListener = new Audio507663_TrackInfoCallback(this, audioItem);

                    // Assets sit under the playlist folder: with folder F and uri a.mp3 the path
                    // opened is F/a.mp3, and a null or empty folder uses the uri alone.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTrackInfoTask;

                        try {
                            final String sourceUri = audioItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String itemUri = ((folder != null) && (!"".equals(folder)) ? folder + "/" + sourceUri : sourceUri);

                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(itemUri) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Without the file's tags the dialog shows the title and description.
                            if (uiHandler != null) {
                                uiHandler.post(new Audio507663_TrackInfoFallbackTask(this, audioItem));
                            }
                        }

                        return;
                    }

                    // Other items read their tags from the uri as a stream.
                    StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoListener);
                    trackInfoTask = streamTrackInfoTask;
                    streamTrackInfoTask.execute(new String[]{ audioItem.uri });
                    return;
                }

                // There is no pending item, so no track info can be fetched: the progress dialog is
                // closed and the unable_to_get_track_info toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Audio507663_UnableToGetInfoToast(this));
                }

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The request code is the menu group stored by requestStoragePermission; a grant sets that
        // sound for the pending track, and a denial ends without a message. The pending pair is
        // cleared afterwards in every case, including codes passed to the base class.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_MENU_GROUP: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_MENU_GROUP: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }
}
