/*
 * Runs a music playlist screen. It binds to AudioService for playback and to AudioCacheService for
 * downloaded files. The playlist is built straight from resource arrays, or, when expandable,
 * loaded or expanded through Audio508095_PlaylistManager, and it is shown in a RecyclerView with
 * play, pause, seek, shuffle and repeat controls. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so all of that state
 * is rebuilt on each start. Each hand-over of the playlist to the service is a setPlaylist call
 * followed by errorCount = 0. Shuffle and repeat modes persist in a named preferences file, while
 * the list scroll position and current track go to the activity's own preferences.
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

public class Audio508095 extends AndromoActivity
		implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Holds -1 until onCreate looks the id up through AppConfig.getAppNameId. The share paths use
	 * it to put the app name into the fallback "listening to" text.
	 */
	int appNameId;
    /**
     * Pending ringtone request: 1 is ringtone, 2 notification sound and 3 alarm sound, and
     * setRingtone turns 3 into type 4. -1 means nothing is pending. It is also the permission
     * request code, so onRequestPermissionsResult can tell the three apart.
     */
    private int requestCode;
    /**
     * Playlist index that the pending requestCode applies to, or -1. Every dialog cancel, refusal
     * and permission result puts both fields back to -1.
     */
    private int requestTrack;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast;
    /**
     * Tint for text and icons on the music controls. It keeps this initial value until
     * applyToolbarColors reads the toolbar theme or gets a swatch colour.
     */
    private int colorPrimary;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It falls back to
     * colorPrimary when the toolbar theme gives no secondary colour.
     */
    private int colorSecondary;
    private boolean ringtoneAllowed;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even before the title view exists. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten. It is
     * saved across recreation as StatusText.
     */
    private String statusText;
    /**
     * The running CacheSyncTask, started on each cache bind and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. By
     * contrast, bindRequested is set as soon as bindService is called.
     */
    private boolean serviceConnected;
    /**
     * Set when bindService is called and cleared in onStop after unbinding. onStop unbinds only
     * when this is true, so each unbind matches a bind.
     */
    private boolean bindRequested;
    private AudioService audioService;
    /**
     * Same pairing as serviceConnected and bindRequested, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true only for an expandable
     * playlist and is saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists.
     * onCreateOptionsMenu then starts the animation once it has found the item.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    private Playlist playlist;
    private int toolbarColor;
    private boolean playlistExpandable;
    private Playlist.PlaylistLoader cacheHelper;
    /**
     * Next visibility that titleBlinker applies to the current-time view. It flips on each tick.
     */
    private boolean titleBlinkOn;
    /**
     * Despite its name, its runnable blinks currentTimeView, not the title view. It runs while the
     * service is paused on this playlist, and stopTitleBlink ends it and leaves the view visible.
     */
    private BlinkController titleBlinker;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Made in the constructor, so it posts to the looper of the thread that builds the activity.
     * Fetch callbacks use it to run dialog changes there.
     */
    private final Handler handler;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView. It is saved in onSaveInstanceState
     * and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text of track info dialog 2, filled by fillTrackInfo or by the onTrackInfo callback and read
     * in onPrepareDialog. Each field is saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and cleared once a
     * result arrives or the fetch is cancelled. onSaveInstanceState stores it as GettingTrackInfo,
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Fetch task for pendingItem. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * True while track info dialog 2 is meant to be open. The dialog's OK button and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose metadata fetch failed with code -1 or -3. isNewBadHtml
     * compares against it, so onPrepareDialog skips fetching that URL again. It is saved under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. onServiceConnected or
     * refreshList consumes it, whichever first has both a playlist and a service, and then sets it
     * back to -1.
     */
    private int autoPlayTrack;
    private static boolean enabledFlag;
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Polls the service once a second to move the seek bar and the current-time label.
     */
    private Runnable seekUpdater;

    public Audio508095() {
        this.appNameId = -1;
        this.requestCode = -1;
        this.requestTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Initial tint used until applyToolbarColors runs.
        this.colorPrimary = -536870913;
        this.colorSecondary = -536870913;
        this.serviceConnected = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.titleBlinkOn = false;
        // Created on the constructing thread so that later posts land on that thread's looper.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the service gets this screen's playlist or this screen adopts the service's
        // instance. Any auto-play waiting for the service then starts, and the indicators and
        // controls are refreshed.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder wraps the service, and serviceRef.get() returns it.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceConnected = true;
                refreshPlaybackUi();
                // When the service is already paused on this playlist, the current-time view
                // starts blinking straight away.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                    titleBlinker.start();
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // The service holds no playlist, or an empty one, so it is given this screen's
                    // playlist with auto-play off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Pending auto-play is handled here because playTrack needs audioService. An
                    // explicit autoPlayTrack takes priority over autoPlayPending, which plays
                    // track 0.
                    if (autoPlayTrack >= 0) {
                        Audio508095.this.playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        Audio508095.this.playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Both getters read the stored preference first, so the indicators show the saved
                // choice rather than the service's own mode.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                serviceConnected = false;
            }
        };
        // On connect, the cache service is told its two cache file names and a CacheSyncTask is
        // started to reconcile entries with the playlist.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // One shared cache file and one file specific to this playlist screen.
                cacheService.setSharedCacheFile("audio_cache.dat");
                cacheService.setCacheFile("Audio508095_cache.dat");
                // With the cache service bound, its entries are brought in line with the playlist.
                final CacheSyncTask task = new CacheSyncTask();
                task.activity = Audio508095.this;
                cacheTask = task;
                // doInBackground runs on AsyncTask's background executor, and onPostExecute later
                // redraws the rows if anything changed.
                task.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                // Dropping cacheHelper together with cacheBound leaves no cache helper for the
                // lost connection.
                cacheHelper = null;
            }
        };
        // Each tick flips the current-time view between visible and invisible.
        this.titleBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // currentTimeView is found lazily by setCurrentTime, so it can still be null here.
                if (Audio508095.this.currentTimeView != null) {
                    Audio508095.this.currentTimeView.setVisibility(Audio508095.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio508095.this.titleBlinkOn = !Audio508095.this.titleBlinkOn;
                }
            }
        });
        // The runnable reschedules itself on the seek bar every 1000 ms while the service reports
        // playing. Once playback stops, or onStop nulls seekBar, the chain ends, and
        // refreshPlaybackUi starts it again.
        this.seekUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        Audio508095.this.seekBar.setProgress(position);
                        Audio508095.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio508095.this.seekBar.setProgress(position);
                        Audio508095.this.setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing means a paused or stopped service ends the
                    // polling after one more tick.
                    if (audioService.isPlaying()) {
                        Audio508095.this.seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        };
    }

    static {
        Audio508095.enabledFlag = true;
        Audio508095.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Builds "listening to" text from title, artist, album and year, skips empty fields, and
     * appends the URI for remote items. With no title it uses the URI alone. The text always goes
     * through the listening_to format string.
     */
    private String buildTrackText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Worked example: title "Song", no artist, album "Live", year "1995" gives "Song
                // (Live, 1995)". Title "Song" with artist "A" and year "1995" gives "Song (A,
                // 1995)". A title with no details stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails;
                    if (hasArtist) {
                        titleWithDetails = title + " (" + artist;
                        if (hasAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleWithDetails = title + " (" + album;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else {
                        titleWithDetails = title;
                        if (hasYear) {
                            titleWithDetails = title + " (" + year;
                        }
                    }
                    text = titleWithDetails + ")";
                }
                else {
                    text = title;
                }
                // Remote items also carry their URI, separated by a space, so a shared text points
                // at the stream.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Named preferences file, mode 0, that holds the REPEAT_MODE and PLAYLIST_MODE choices. It is
     * separate from the activity's own getPreferences file.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException for an unknown name rather than returning null, so the fallbacks to
     * the playlist, then the service, then OFF apply only when preferences is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE, with
     * SEQUENTIAL as the default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * True only when bound, holding a playlist, and the service's playlist counts as the same by
     * isSamePlaylist. Most UI updates and all AudioServiceReceiver handling are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fills the track info fields for a live stream from a metadata result. With a real result,
     * the title gets the stream's song title two line breaks below it, and a five-line status
     * block is built. Artist, album and year are blanked, so onPrepareDialog hides those sections
     * for streams.
     */
    private void fillTrackInfo(final AudioItem item, final ItemResult result) {
        String shoutcastText;
        // ItemResult.empty() is compared by reference, so only that instance counts as no result.
        if (result != null && result != ItemResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // Status block of five lines: online or offline from status, current and unique
            // listeners, peak listeners, max listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a metadata fetch. Both pending fields are cleared at once, so a later
     * onSaveInstanceState does not persist a finished fetch. The dialog work is posted to the
     * handler.
     */
    private void showTrackInfo(final AudioItem item, final ItemResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // On the handler's thread, dialog 3 is removed, the fields are filled and dialog 2 is
            // shown. showDialog(2) triggers onPrepareDialog, which reads the fields set just
            // before it.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio508095.this.removeDialog(3);
                    Audio508095.this.fillTrackInfo(item, result);
                    Audio508095.this.trackInfoScrollY = 0;
                    Audio508095.this.showingTrackInfo = true;
                    Audio508095.this.showDialog(2);
                    Audio508095.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * cache service's local path for it.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getLocalPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track position where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Worked trace: the service's playlist is the same one, and its current index 3 holds the
        // item being played, so newPlaylist is also set to index 3. If index 3 held something
        // else, the playing item is looked up in newPlaylist, first by item and then by URL.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service's playlist already equals this screen's playlist, the index
                // search is skipped, and only the playback state is copied before the hand-over.
                if (!current.isEqualTo(this.playlist)) {
                    // A different playlist in the service is left alone: the method returns before
                    // setPlaylist, so the service keeps playing its own list.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes over the service's playback state, so the rows show the right
                // playing or paused state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // As with every other hand-over to the service in this class, errorCount is reset
            // to 0 right after setPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Used when WRITE_SETTINGS is not granted. It stores the request, asks for confirmation, and
     * on OK opens the system MANAGE_WRITE_SETTINGS screen for this package. onActivityResult picks
     * the request back up under request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestTrack) {
        this.requestCode = requestCode;
        this.requestTrack = requestTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                // which is DialogInterface.BUTTON_POSITIVE (-1) for OK and BUTTON_NEGATIVE (-2)
                // for Cancel. Anything but OK drops the stored request.
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melrolio.SelenaQuintanillaMusicaApp"));
                        Audio508095.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Audio508095.this.requestCode = -1;
                        Audio508095.this.requestTrack = -1;
                        break;
                    }
                    default: {
                        Audio508095.this.requestCode = -1;
                        Audio508095.this.requestTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // A dialog dismissed with back or an outside touch drops the request in the same way.
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio508095.this.requestCode = -1;
                Audio508095.this.requestTrack = -1;
            }
        });
    }

    /**
     * A textColor of -1 takes the primary text colour of the toolbar theme, and a theme id of 0 leaves
     * colorPrimary unchanged. The secondary colour falls back to the primary one.
     */
    private void applyToolbarColors(final int textColor) {
        if (textColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.colorPrimary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.colorPrimary = textColor;
        }
        this.colorSecondary = this.colorPrimary;
        // The theme lookup is repeated here so the secondary colour is derived from the final
        // colorPrimary, whichever branch set it.
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.colorSecondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.colorPrimary);
        }
        // Play, pause, previous, next, the title and both time labels take colorPrimary. The
        // shuffle and repeat indicators start at colorSecondary until updateShuffleIndicator and
        // updateRepeatIndicator recolour an active mode.
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.colorPrimary);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.colorPrimary);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.colorPrimary);
        }
    }

    /**
     * Below API 23, WRITE_SETTINGS needs no runtime grant. From 23 on, Settings.System.canWrite
     * reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, with maxAgeMillis as the maximum age in
     * milliseconds.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
        // NOT_LOADED triggers expandPlaylist.
        final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.action.LOAD", null, this, Audio508095_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508095_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having phone service, so the ringtone entry stays available in that case.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * False for null and for the URL that last failed, so onPrepareDialog does not fetch that
     * stream's metadata again.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current track to
     * the activity's private preferences. refreshList scrolls back to that row.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example on an empty list, so row 0 is stored
        // instead.
        int completelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (completelyVisibleItemPosition == -1) {
            completelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", completelyVisibleItemPosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                edit.commit();
            }
        }
    }

    /**
     * Looks the view up on first use and does nothing while the layout has no time_current view.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // showPause is 1 only when playing is true and the service holds this playlist. So a
        // service playing another screen's list still shows play here.
        int showPause;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = 1;
        }
        else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores it under
     * REPEAT_MODE. A toast follows only for a non-empty message, and the options-menu paths pass
     * null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * JSON. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio508095_PlaylistManager.class);
        // The descriptor carries the asset folder, the current shuffle and repeat modes, and this
        // class's name as the playlist id.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio508095/playlist_948066_456237_508095";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // The descriptor goes through the manager's static current playlist, not through the
        // intent.
        Audio508095_PlaylistManager.setCurrentPlaylist(expander.build());
        // The service receives resource array ids, not contents, for files, titles, descriptions
        // and track types.
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508095_track_files);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508095_track_titles);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508095_track_descriptions);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508095_track_types);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508095_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Second step of setting a ringtone, run once WRITE_SETTINGS is settled. Without storage
     * permission it shows a rationale or requests the permission, using requestCode as the
     * permission request code. With the permission, it sets the sound at once and clears the
     * stored request.
     */
    private void setRingtoneWithPermission(final int requestCode, final int requestTrack) {
        this.requestCode = requestCode;
        this.requestTrack = requestTrack;
        // A checkSelfPermission result of 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the user confirms first, and only
            // OK leads to requestPermissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio508095.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio508095.this.requestCode);
                                break;
                            }
                            case -2: {
                                Audio508095.this.requestCode = -1;
                                Audio508095.this.requestTrack = -1;
                                break;
                            }
                            default: {
                                Audio508095.this.requestCode = -1;
                                Audio508095.this.requestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio508095.this.requestCode = -1;
                        Audio508095.this.requestTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        }
        else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values
            // getRingtoneTypeName names as ringtone, notification sound and alarm sound.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(requestTrack, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(requestTrack, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(requestTrack, 4);
                    break;
                }
            }
            this.requestCode = -1;
            this.requestTrack = -1;
        }
    }

    /**
     * If the refresh menu item does not exist yet, progressPending is left true, so
     * onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        boolean progressPending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            progressPending = false;
        }
        this.progressPending = progressPending;
    }

    /**
     * OFF shows the plain repeat icon in colorSecondary. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the colorPrimary tint from the final
     * setColorFilter call.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter = 0;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = this.colorSecondary;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = this.colorPrimary;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = this.colorPrimary;
                    break;
                }
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.colorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it to colorSecondary. SHUFFLE keeps the current drawable
     * and tints it colorPrimary.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorFilter = 0;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = this.colorSecondary;
                    break;
                }
                case SHUFFLE: {
                    colorFilter = this.colorPrimary;
                    break;
                }
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.colorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use, or hands it the current playlist, and then restores the
     * saved scroll row. It also consumes pending auto-play when the service is bound.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio508095));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex is the row stored by savePlaylistState, with 0 when none was stored.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist, so it does not cut into playback already running. autoPlayTrack is
                    // consumed either way.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else {
                    // Nothing is pending, so the method returns without touching autoPlayPending.
                    if (!this.autoPlayPending) {
                        return;
                    }
                    final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        this.playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Reuses one Toast, so a quick second message replaces the first instead of queueing behind
     * it. Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Stops the blinker and forces the current-time view visible, so a blink cannot leave it
     * hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the text even when the view is missing, so later checks against no_track still see
     * it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Collapses the refresh item's action view when the item exists and clears any pending start
     * request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks for it to be
     * saved to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.action.SAVE", null, this, Audio508095_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508095_playlist.json");
        Audio508095_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shuffling happens here, in the playlist objects, not in the service. The mode is then stored
     * under PLAYLIST_MODE and the indicator updated.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when this screen has no playlist, or when the
            // two orders differ by hasSameOrder. This avoids shuffling one list twice when both
            // refer to the same playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Checks, in order, that external storage is "mounted", that a playlist exists, that the index
     * is valid and that the item exists. It then refuses live streams, and ringtones (type 1) on
     * devices without phone service. Otherwise SetRingtoneService does the work.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist's asset folder and the
                        // ringtone type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display string and throws IllegalArgumentException for
     * any other value.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio508095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker, with the "material" argument, whether a parent activity can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio508095.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system settings screen opened by requestWriteSettingsPermission. If
     * WRITE_SETTINGS is now granted and a request is stored, it moves on to the storage permission
     * step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int activityRequestCode, final int resultCode, final Intent intent) {
        if (activityRequestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.requestCode != -1 && this.requestTrack != -1) {
                    this.setRingtoneWithPermission(this.requestCode, this.requestTrack);
                }
            }
            else {
                this.requestCode = -1;
                this.requestTrack = -1;
            }
        }
        super.onActivityResult(activityRequestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play and the transport buttons go to the service through
     * startService intents, while shuffle and repeat change modes here.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this screen's playlist to the service and asks it to play from the playlist's
        // current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays another playlist, previous and next only move this screen's
            // selection and redraw the rows. Nothing starts playing.
            if (this.isPlayingThisPlaylist()) {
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
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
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
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast each time.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the playlist position, because onTrackContextMenu adds each entry with
        // the position as its id. The group id picks the action.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 is track info. Storing pendingItem and showing dialog 3 makes onPrepareDialog
        // start the fetch for that item.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1, 2 and 3 are ringtone, notification and alarm sound. Each first gets
        // WRITE_SETTINGS through the settings screen when needed, then storage permission.
        switch (groupId) {
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    // Returns true as soon as the request has started. The sound is set later,
                    // once permissions are granted.
                    return true;
                }
                // A disabled action breaks out of the switch and still reaches the final return
                // true, so the entry counts as consumed.
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // Group 4 shares the row's track text through an ACTION_SEND chooser. The app-name
                // text is used only when buildTrackText returns an empty string.
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String text = this.buildTrackText(item);
                            final String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Group 11 downloads a non-live, downloadable track and plays it afterwards. It builds
            // a PendingIntent for AudioService's PLAY action and passes it to the cache service,
            // to be sent when the download is done.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets a fresh request code from IdGenerator. Request codes are
                // part of PendingIntent identity, so these intents do not replace one another.
                final int playRequestCode = IdGenerator.nextId();
                final Playlist playlist = this.playlist;
                final String title = item.title;
                // The play intent carries the track index, the playlist id, the manager's action
                // prefix and the title, plus a nested PendingIntent that reloads the playlist
                // JSON.
                final Intent playIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX", Audio508095_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", title);
                }
                final Intent buildLoadIntent = Audio508095_PlaylistManager.buildLoadIntent(this, "Audio508095_playlist.json");
                playIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), buildLoadIntent, 0));
                final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // When bound, the cache service is called directly. Otherwise the same request
                // goes out as a DOWNLOAD intent with AUTOPLAY set.
                if (this.cacheService != null) {
                    this.cacheService.downloadAndPlay(item.uri, false, true, playPendingIntent);
                }
                else {
                    final Intent downloadIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(downloadIntent);
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Group 12 only queues the download, with no playback afterwards, through the bound
            // service or a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.queueDownload(item.uri);
                    return true;
                }
                final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", item.uri);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Group 13 cancels a download and needs a bound cache service, as there is no intent
            // fallback.
            case 13: {
                if (this.playlist == null || this.cacheService == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.cacheService.cancelDownload(item.uri);
                    return true;
                }
                break;
            }
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Group 16 pauses only when this row is the current track of the playlist the service
            // is playing. Otherwise it falls through to the final return true and does nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Group 17 is the stop counterpart of group 16, with the same conditions.
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Group 18 rewinds a track. The playing row is sought to 0 in the service, and the
            // position stored by the cache service for that URL is reset to 0 as well.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean positionReset = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUrl(itemId), 0);
                    }
                    positionReset = true;
                }
                else if (this.cacheService != null) {
                    this.cacheService.setPosition(this.playlist.getUrl(itemId), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Group 19 deletes the row's cached file, through the bound service or a DELETE
            // intent.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.delete(item.uri);
                    return true;
                }
                final Intent deleteIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", item.uri);
                this.startService(deleteIntent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached by the breaks above. Entries whose conditions failed still count as handled.
        return true;
    }

    /**
     * Sets up the views and restores saved state. It then gets the playlist by one of three
     * routes: the manager loads it, it is built from resources here, or the manager is already
     * busy and its broadcast will deliver it.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio508095_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own layout id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView is used without a null check here and in many other methods, so the
        // audio_main layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }
        // Set when track info was showing or being fetched before a restart.
        boolean restoringTrackInfo;
        // Restoring from a bundle: restoringTrackInfo becomes true when dialog 2 was showing or a
        // fetch was pending.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending fetch also counts as restoring. onPrepareDialog(3) restarts it when the
            // managed dialog comes back.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack, when present, is played once the service and playlist are both ready.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from JSON, and any other
        // playlist is built at once from the resource arrays.
        if (!Audio508095_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio508095_track_types, R.array.Audio508095_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is 86400000 ms, or 24 × 60 × 60 × 1000, one day. It is 0 when
                // track info was showing or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable path: the playlist is built in place and refreshList shows it
                // straight away.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio508095/playlist_948066_456237_508095";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio508095_track_files, R.array.Audio508095_track_titles, R.array.Audio508095_track_descriptions, R.array.Audio508095_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        }
        else {
            // Manager busy: only a fresh start recomputes expandable, since a bundle already
            // restored it. The result arrives through PlaylistManagerReceiver.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio508095_track_types, R.array.Audio508095_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion already under way gets its animation back. If the menu is not built
            // yet, startRefreshAnimation defers it through progressPending.
            if (Audio508095_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the toolbar theme's colours until onToolbarSwatchReady supplies a swatch
        // colour.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: showDialog creates each id once through this method and runs
     * onPrepareDialog on every show. removeDialog drops the instance, so the next showDialog
     * creates it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio508095.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio508095.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Progress dialog shown while track info is fetched. Cancelling it also cancels
                // the fetch task and removes the dialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // The task and item are cleared only when a task exists. That stops a late
                        // result from reopening dialog 2.
                        if (Audio508095.this.pendingTask != null) {
                            Audio508095.this.pendingTask.cancel(true);
                            Audio508095.this.pendingTask = null;
                            Audio508095.this.pendingItem = null;
                            Audio508095.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A refresh asked for before the
        // menu existed starts now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending fetch with interrupt and drops the service reference before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // handled is 1 when the item is handled here, and 0 passes it on to super. The shuffle entries
        // set the mode and still go to super. The repeat entries count as handled only when there
        // is a playlist.
        int handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = 0;
                break;
            }
            // The scroll row is saved first, so refreshList restores it once the expanded playlist
            // arrives.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            // Shows the no_current_track toast in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            // The shuffle entries set the mode without a toast, and super still sees the item.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            // Without a playlist the repeat entry is passed to super unhandled, and the stored
            // mode does not change.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            // Shares what the service reports when it is prepared, whichever playlist it holds.
            // Otherwise it shares the current item of this screen's playlist, and falls back to
            // the app name.
            case R.id.share: {
                String shareText = "";
                // The no_track text is not shared. For a remote current item the URI is appended,
                // separated by a space.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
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
                    shareText = this.buildTrackText(this.playlist.getCurrentItem());
                }
                String textToSend;
                if (shareText.length() == 0) {
                    textToSend = this.getString(R.string.listening_to, new Object[] { AppConfig.getAppName(this, this.appNameId) });
                }
                else {
                    textToSend = shareText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", textToSend);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            // Stop is consumed even when the service is unbound.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
        }
        if (handled == 0) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saving on every pause keeps the scroll row and current track fresh for refreshList and later
     * starts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 gets its text from the trackInfo fields, and for dialog 3 preparing it is what
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Stops when dialog 2 is not meant to be showing, or when its view was never inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                // An empty or missing title shows track_has_no_title instead of a blank line.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section, made of heading, divider line and text, is visible only when its text
            // is non-empty. Artist, album, year, shoutcast and description follow this same
            // pattern.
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
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                    // The scroll is posted so it runs after the dialog lays out. Scrolling before
                    // layout has nothing to scroll.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio508095.this.trackInfoScrollY);
                            }
                        });
                    }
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
        }
        else if (id == 3) {
            // Dialog 3 is the progress dialog, and preparing it is what starts the fetch for
            // pendingItem. Every fetch path ends in showTrackInfo or the onTrackInfo callback,
            // which remove dialog 3 and show dialog 2. Without a pendingItem, Audio508095_UnableToGetInfoToast
            // removes dialog 3 and shows a toast instead.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get server metadata instead of file tags.
                if (item.type.isLiveStream()) {
                    // A URL not known to have failed gets a MetadataFetchTask. A URL that failed
                    // before shows the dialog at once with an empty result.
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
                            @Override
                            public void onResult(final ItemResult result) {
                                Audio508095.this.showTrackInfo(item, result);
                            }

                            // Codes -1 and -3 remember the URL as bad, so isNewBadHtml skips it
                            // next time. The task itself then calls onResult with
                            // ItemResult.empty().
                            @Override
                            public void onError(final String url, final int code) {
                                if (code == -1 || code == -3) {
                                    Audio508095.this.lastBadHtml = url;
                                }
                            }
                        });
                        // Stored so that cancelling the progress dialog or onDestroy can cancel
                        // it.
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, ItemResult.empty());
                    return;
                }
                // Files get their tags read by a TrackInfoCallback, from an asset or from the
                // stream URI.
                this.pendingItem = item;
                final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // info is null when the track cannot be read.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null;
                        final String year = info != null ? info.year : null;
                        // The pending fields are cleared right away, so a restart after this point
                        // does not fetch again.
                        Audio508095.this.pendingTask = null;
                        Audio508095.this.pendingItem = null;
                        if (Audio508095.this.handler != null) {
                            Audio508095.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio508095.this.removeDialog(3);
                                    // An untagged or unreadable file falls back to the playlist
                                    // item's title. Shoutcast is blanked, so that section stays
                                    // hidden.
                                    Audio508095.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio508095.this.trackInfoArtist = artist;
                                    Audio508095.this.trackInfoAlbum = album;
                                    Audio508095.this.trackInfoYear = year;
                                    Audio508095.this.trackInfoShoutcast = "";
                                    Audio508095.this.trackInfoDescription = item.description;
                                    Audio508095.this.trackInfoScrollY = 0;
                                    Audio508095.this.showingTrackInfo = true;
                                    Audio508095.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths sit under the playlist folder. Example: folder
                // "Audio508095/playlist_948066_456237_508095" and uri "a.mp3" give
                // "Audio508095/playlist_948066_456237_508095/a.mp3". With no folder the uri is
                // used as is.
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                    this.pendingTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // dialog shows with only the item's own title and description.
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio508095.this.showTrackInfo(item, ItemResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset has its tags read from its
                // URI.
                final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackInfoListener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, no track info can be had: the progress dialog is removed and
            // the unable_to_get_track_info toast shown, on a later pass of the handler, not from
            // inside its own prepare call.
            if (this.handler != null) {
                this.handler.post(new Audio508095_UnableToGetInfoToast(this));
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem modeItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF is the default, and any mode other than ONE_TRACK or ALL_TRACKS ticks it.
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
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
                final MenuItem modeItem = repeatSubMenu.findItem(checkedId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission request codes 1, 2 and 3 are the ringtone request codes from
     * setRingtoneWithPermission, mapped to types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(final int permissionRequestCode, final String[] permissions, final int[] grantResults) {
        switch (permissionRequestCode) {
            case 1: {
                // grantResults can be empty when the request was interrupted, and 0 is
                // PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.requestTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.requestTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.requestTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, including codes handed to super.
        this.requestCode = -1;
        this.requestTrack = -1;
    }

    /**
     * Coming back to an expandable playlist: an EXPANDED status runs a fresh expansion, and SAVED
     * reloads the JSON if it is at most a day old. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus playlistStatus = Audio508095_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog, the pending fetch and the refresh state under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while dialog 2 is showing. Otherwise the value from the
        // last save stays in trackInfoScrollY.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the receivers that keep the controls in step with
     * playback, the ringtone service and the playlist manager. It then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first one is still pending.
        if (!this.serviceConnected && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and the connection
            // callback then hands over the playlist.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache binding has its own guard flag, and CacheSyncTask runs each time the connection is
        // made.
        if (!this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null. onStop unregisters it and sets it back to
        // null, so registrations stay paired.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The controls are updated here with the service reference held now. onServiceConnected
        // updates them again once the new bind completes.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio508095_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelled with interrupt, so its loops stop at the next isCancelled check and
        // onPostExecute skips the redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds whenever a bind was requested, and resets both flags so onStart binds again.
        if (this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceConnected = false;
            this.bindRequested = false;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        // The receivers are local broadcast receivers, so they are unregistered through the same
        // LocalBroadcastManager.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped and found again lazily. A null seekBar also ends the
        // seekUpdater chain at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Called with the toolbar swatch. A toolbarColor of -1 keeps the controls background, and
     * textColor -1 makes applyToolbarColors use the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The controls are recoloured even when the background colour is unchanged.
        this.applyToolbarColors(textColor);
    }

    /**
     * The empty body means none of the superclass's handling for this hint runs.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Selects index trackIndex in this screen's playlist and asks the service to play it. The item is read
     * through the adapter, so nothing is played for an index the adapter has no item for, or while
     * the service is unbound.
     */
    private void playTrack(final int trackIndex) {
        // The index is set on the playlist first, so the adapter and the service both see it as
        // current.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        // Nothing is sent when the adapter has no item at that index, or while the service is
        // unbound.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // When not yet connected, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls. Otherwise they are refreshed now.
            if (!this.serviceConnected) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. It
     * does this only when the service plays this playlist, and otherwise resets them to the idle
     * state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, since onStop nulls it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // An unprepared track has no duration yet, so only the progress is reset.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was not yet found, no text was set,
                    // or it still shows no_track. Error messages set by AudioServiceReceiver stay
                    // in place.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    // Starts the one-second polling loop. It ends on its own once playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is attached on each call. A drag seeks the service only while it
                // plays this playlist, though the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio508095.this.audioService != null) {
                            if (Audio508095.this.isPlayingThisPlaylist()) {
                                Audio508095.this.audioService.seekTo(progress);
                            }
                            Audio508095.this.setCurrentTime(TimeFormatter.format(progress));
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
            else {
                // Idle state: disabled bar, zeroed times, the no_track title, no blinking and
                // redrawn rows.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up on first use and does nothing while the layout has no time_total view.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that has gone, are
     * ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's group is the action and its id is the row position,
     * and onContextItemSelected reads both back.
     */
    @Override
    public final void onTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Only a valid item gets the track info entry, and the header falls back to a
                // generic title without one.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, unlike the notification and alarm
            // entries.
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes in results from Audio508095_PlaylistManager. A loaded or expanded playlist replaces
     * this screen's playlist, NOT_LOADED starts an expansion, and expansion errors stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one. The service takes the new list only when it had none
                // or held the same one.
                final boolean attachToService = Audio508095.this.audioService != null
                        && (Audio508095.this.audioService.getPlaylist() == null || Audio508095.this.audioService.getPlaylist().isSamePlaylist(Audio508095.this.playlist));
                // The modes are read before the swap and applied to the loaded playlist, so the
                // stored choices override whatever the JSON held.
                final Playlist.RepeatMode repeatMode = Audio508095.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio508095.this.getShuffleMode();
                final Playlist currentPlaylist = Audio508095_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio508095.this.playlist = currentPlaylist;
                    Audio508095.this.playlist.repeatMode = repeatMode;
                    Audio508095.this.playlist.shuffleMode = shuffleMode;
                    // Service position is synced first, then the list, indicators and saved JSON.
                    // The service is given the new playlist only when attachToService allows it.
                    Audio508095.this.syncServicePlaylist(Audio508095.this.playlist);
                    Audio508095.this.refreshList();
                    Audio508095.this.updateShuffleIndicator(Audio508095.this.getShuffleMode());
                    Audio508095.this.updateRepeatIndicator(Audio508095.this.getRepeatMode());
                    // Loaded playlists are saved again straight away. Expanded ones are not, since
                    // that intent already asked to save after expanding.
                    Audio508095.this.savePlaylist();
                    if (attachToService) {
                        Audio508095.this.audioService.setPlaylist(Audio508095.this.playlist);
                        Audio508095.this.audioService.errorCount = 0;
                    }
                    // The paused state is checked again after the controls are updated, so the
                    // time label blinks when the service is paused on this playlist.
                    Audio508095.this.refreshPlaybackUi();
                    if (Audio508095.this.audioService != null && Audio508095.this.isPlayingThisPlaylist()
                            && Audio508095.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio508095.this.titleBlinker != null) {
                        Audio508095.this.titleBlinker.start();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio508095.this.expandPlaylist();
                return;
            }
            // Same hand-over as PLAYLIST_LOADED without the extra save. The refresh animation
            // stops even when no playlist came back.
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean attachToService = Audio508095.this.audioService != null
                        && (Audio508095.this.audioService.getPlaylist() == null || Audio508095.this.audioService.getPlaylist().isSamePlaylist(Audio508095.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio508095.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio508095.this.getShuffleMode();
                final Playlist currentPlaylist = Audio508095_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio508095.this.playlist = currentPlaylist;
                    Audio508095.this.playlist.repeatMode = repeatMode;
                    Audio508095.this.playlist.shuffleMode = shuffleMode;
                    Audio508095.this.syncServicePlaylist(Audio508095.this.playlist);
                    Audio508095.this.refreshList();
                    Audio508095.this.updateShuffleIndicator(Audio508095.this.getShuffleMode());
                    Audio508095.this.updateRepeatIndicator(Audio508095.this.getRepeatMode());
                    if (attachToService) {
                        Audio508095.this.audioService.setPlaylist(Audio508095.this.playlist);
                        Audio508095.this.audioService.errorCount = 0;
                    }
                }
                Audio508095.this.stopRefreshAnimation();
                return;
            }
            // For ERROR, PlaylistStatus.valueOf throws IllegalArgumentException on an unknown
            // status name. Only ERROR_EXPANDING has a visible effect, stopping the animation.
            if (!"com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrolio.SelenaQuintanillaMusicaApp.Audio508095.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio508095.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Cache broadcasts need no handling in this screen.
        }
    }

    /**
     * Mirrors playback broadcasts from the service into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored, errors included, unless the service is playing this screen's
            // playlist.
            if (!Audio508095.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE");
                intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: shows the service's text and the pause button, stops blinking and
                    // zeroes the bar before playback starts.
                    case Preparing: {
                        if (Audio508095.this.audioService != null) {
                            Audio508095.this.setTrackTitle(Audio508095.this.audioService.getNowPlayingText());
                        }
                        Audio508095.this.updatePlayPauseButtons(true);
                        Audio508095.this.stopTitleBlink();
                        if (Audio508095.this.seekBar != null) {
                            Audio508095.this.seekBar.setProgress(0);
                        }
                        Audio508095.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if (Audio508095.this.seekBar == null) {
                            Audio508095.this.seekBar = (SeekBar) Audio508095.this.findViewById(R.id.seekbar);
                        }
                        if (Audio508095.this.seekBar != null) {
                            Audio508095.this.seekBar.setProgress(0);
                        }
                        Audio508095.this.setCurrentTime("0:00");
                        Audio508095.this.updatePlayPauseButtons(false);
                        Audio508095.this.stopTitleBlink();
                        // After a stop, a track title is cleared to blank, while no_track is left
                        // as it is.
                        if (Audio508095.this.statusText != null && !Audio508095.this.statusText.equals(Audio508095.this.getString(R.string.no_track))) {
                            Audio508095.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: a full refresh sets the duration and restarts the polling loop.
                    case Playing: {
                        Audio508095.this.refreshPlaybackUi();
                        Audio508095.this.updatePlayPauseButtons(true);
                        Audio508095.this.stopTitleBlink();
                        break;
                    }
                    // Paused: shows play and starts blinking the current-time view.
                    case Paused: {
                        Audio508095.this.updatePlayPauseButtons(false);
                        if (Audio508095.this.titleBlinker != null) {
                            Audio508095.this.titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after each state change, so the adapter can show the new state
                // per row.
                final RecyclerView.Adapter adapter = Audio508095.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and label are moved to the broadcast position, with 0 when the extra is
                // missing.
                if (Audio508095.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);
                    Audio508095.this.seekBar.setProgress(seekPosition);
                    Audio508095.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, new text blanks a title
                // that is not no_track instead of showing it.
                String nowPlayingText = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio508095.this.getString(R.string.no_track);
                }
                else if (Audio508095.this.audioService != null && Audio508095.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio508095.this.statusText != null) {
                    if (!Audio508095.this.statusText.equals(Audio508095.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio508095.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title. statusText keeps it, so
                // refreshPlaybackUi leaves it in place.
                final String errorMessage = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio508095.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each playlist item with the files on disk and
     * with what the service is playing. It returns whether any entry changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. Every field access goes through it.
         */
        Audio508095 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The playlist is read once at the start. A playlist swapped in during the run is
            // handled by the next sync.
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // isCacheAvailable decides whether cached files count at all; isDownloadAllowed
                // decides whether queued entries are re-queued.
                final boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a bound player service, play states are reconciled as well as download
                // flags. Without one, only download flags are.
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item is compared only when it plays this playlist.
                    // Otherwise an empty item is used and isCurrentPlaylist is false, so no entry is treated as
                    // the playing one.
                    final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();
                    changed = false;
                    // The loop also checks isCancelled, so onStop's cancel ends it early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache service already tracks have their download
                            // flags and queue state checked.
                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A downloaded entry whose file is gone, or any downloaded entry
                                // while the cache cannot be used, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state whose flag was off gets the
                                    // flag set when its file is there. Otherwise it falls back to
                                    // NONE.
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched before the
                                // setDownloaded and setState calls above.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again when downloads are allowed,
                                // but only for downloadable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item is stale and becomes STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service. Any other service state leaves the entry alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the downloaded flag and the DOWNLOADED state
                    // are reconciled against the files.
                    final int trackCount = playlist.size();
                    changed = false;
                    for (int j = 0; j < trackCount && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A downloaded entry whose file is present and usable needs
                                // nothing, so the loop moves on without marking a change.
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    // A not-downloaded entry matters here only in the DOWNLOADED
                                    // state. It then gets its flag set or drops to NONE.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because this raw AsyncTask returns an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the thread AsyncTask posts results to. The list is redrawn only when the task
         * was not cancelled, something changed and the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
