/*
 * Drives a music-list screen: a RecyclerView of playlist tracks plus a control bar with play,
 * pause, previous, next, seek, shuffle and repeat. Playback runs in a bound AudioService, and
 * download and cache records live in a bound AudioCacheService; onStart binds both and registers
 * local receivers for playback, sound-setting and playlist-manager broadcasts. The playlist is
 * either built at once from resource arrays or loaded and expanded by the playlist manager
 * service, which hands it back through a static slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast. Shuffle and repeat choices persist in shared preferences and override whatever a
 * loaded playlist carries. A long-press menu shows track info, shares a track, or sets it as a
 * system sound once the write-settings and storage permissions allow.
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

/**
 * The activity keeps its own Playlist in playlist and pushes it to the service when the user
 * plays, while the service may hold a different or an equal list; isCurrentPlaylistPlaying decides
 * which of the two the controls follow. It takes clicks from the control buttons through onClick
 * and from the adapter's rows through onTrackClick and onTrackContextMenu.
 */
public class Audio508091
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean sharedFlag = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by audioConnection when the bind succeeds and cleared in onDestroy. Most methods test it
     * for null, because until the connection arrives the activity works only on its local
     * playlist.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected; bindRequested marks a bindService call still waiting
     * for its connection, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Same pair as serviceBound and bindRequested, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it so it
     * does not outlive the screen.
     */
    private CacheRefreshTask cacheTask;
    private Playlist.PlaylistLoader dialogHelper;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The list this screen shows. It can be a different object from the service's playlist even
     * when isSamePlaylist holds; audioConnection and syncServicePlaylist decide which instance
     * both sides end up sharing.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and several checks compare
     * it with the no_track string to tell the placeholder title from a real one.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * True when the list comes from the playlist manager; onCreateOptionsMenu keeps the refresh
     * item only then.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is there.
     */
    private boolean startProgress;
    private MenuItem refreshItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, either by audioConnection when the service binds or by refreshAdapter, and reset to -1
     * afterwards.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once the service and playlist are both present; checked by the same
     * two places as autoPlayTrack.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * The track-info fields below hold what dialog 2 shows. They live on the activity, not the
     * dialog, so onSaveInstanceState can store them and onCreate can restore an open dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream URL whose metadata fetch last failed; isNewHtml compares against it, and it is saved
     * under the LastBad7Html key.
     */
    volatile String lastHtml;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info the progress dialog 3 is fetching. It is saved in the instance bundle, so a
     * recreated activity that restores dialog 3 can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Parked request from the sound-setting flow: the type (1 ringtone, 2 notification, 3 alarm,
     * as the context-menu groups use them) and the track index, each -1 when nothing is pending.
     * They carry the request across the settings screen and the permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Tints for the control bar's active and inactive icons; these defaults hold until
     * applyToolbarColors replaces them from the theme or the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shared toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Switches for the long-press options; onTrackContextMenu adds an option only when its flag is
     * set, and onContextItemSelected checks the flag again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the blinker's next tick; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, so runnables posted here run on the UI thread;
     * showTrackInfo and the dialog code post through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with the local
     * one, starts any pending auto play and repaints the controls; playTrack runs after
     * audioService is set, which it needs.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over the service through serviceRef; the null checks that follow
            // cover the case where get yields nothing.
            Audio508091.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audio508091.this.serviceBound = true;
            // Controls are repainted before the playlist checks, so the seek bar and title show
            // the service's state even when nothing below applies.
            Audio508091.this.refreshPlayerControls();
            // A service already paused on this playlist makes the elapsed time blink, the same cue
            // the Paused broadcast gives.
            if (Audio508091.this.audioService != null && Audio508091.this.isCurrentPlaylistPlaying() && Audio508091.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio508091.this.blinker != null) {
                Audio508091.this.blinker.start();
            }
            if (Audio508091.this.playlist != null && Audio508091.this.audioService != null) {
                Playlist playlist = Audio508091.this.audioService.getPlaylist();
                // When the service already holds a non-empty list that isSamePlaylist matches, the
                // activity adopts the service's instance so both share its current index and
                // state; a different list is left playing untouched. Only an empty or missing
                // service list receives the local one.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio508091.this.playlist.isSamePlaylist(playlist)) {
                        Audio508091.this.playlist = playlist;
                        // errorCount and auto play are reset whenever the two sides are aligned,
                        // so failures counted in an earlier session do not carry over.
                        Audio508091.this.audioService.errorCount = 0;
                        Audio508091.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio508091.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio508091.this.audioService.setPlaylist(Audio508091.this.playlist);
                    Audio508091.this.audioService.errorCount = 0;
                    Audio508091.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the generic pending start; either
                // way the request is cleared so it fires once. Example: AutoPlayTrack 4 plays
                // track 4, then both fields are reset.
                if (Audio508091.this.autoPlayTrack >= 0) {
                    Audio508091.this.playTrack(Audio508091.this.autoPlayTrack);
                    Audio508091.this.autoPlayTrack = -1;
                    Audio508091.this.autoPlayPending = false;
                } else if (Audio508091.this.autoPlayPending) {
                    Audio508091.this.playTrack(0);
                    Audio508091.this.autoPlayPending = false;
                }
            }
            // Icons are read back from preferences after the playlist exchange, so they show the
            // stored modes whichever list was adopted.
            Audio508091.this.updateShuffleIcon(Audio508091.this.getShuffleMode());
            Audio508091.this.updateRepeatIcon(Audio508091.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio508091.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; once connected it names the cache record files and starts
     * CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio508091.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio508091.this.cacheBound = true;
            // The shared file name and this screen's own file are set before any lookup, so the
            // refresh pass below reads the right records.
            Audio508091.this.audioCacheService.setSharedCacheFile("audio_cache.dat");
            Audio508091.this.audioCacheService.setCacheFile("Audio508091_cache.dat");
            // With the cache service bound, its records are reconciled with the playlist.
            CacheRefreshTask task = new CacheRefreshTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            task.owner = Audio508091.this;
            Audio508091.this.cacheTask = task;
            task.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio508091.this.cacheBound = false;
            Audio508091.this.dialogHelper = null;
        }
    };
    /**
     * Each run flips the elapsed-time view between visible and invisible, so repeated runs by the
     * BlinkController make it blink; stopBlinking leaves it visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            if (Audio508091.this.currentTimeView != null) {
                TextView textView = Audio508091.this.currentTimeView;
                int visibility = Audio508091.this.blinkVisible ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(visibility);
                Audio508091.this.blinkVisible = !Audio508091.this.blinkVisible;
            }
        }
    });
    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            // The updater reposts itself only while isPlaying holds, so it stops on its own after
            // a pause or stop; refreshPlayerControls starts it again.
            if (Audio508091.this.audioService != null) {
                if (Audio508091.this.seekBar != null) {
                    int position = Audio508091.this.audioService.getCurrentPosition();
                    // A position of -1 counts as no position, and the time text falls back to
                    // 0:00.
                    if (position != -1) {
                        Audio508091.this.seekBar.setProgress(position);
                        Audio508091.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio508091.this.seekBar.setProgress(position);
                        Audio508091.this.setCurrentTimeText("0:00");
                    }
                    if (Audio508091.this.audioService.isPlaying()) {
                        Audio508091.this.seekBar.postDelayed(Audio508091.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The stored preference wins. valueOf either returns a constant or throws for an unknown name,
     * so the fallbacks below run only when getPrefs returns null. Example: nothing stored yields
     * the default OFF name, hence RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode with the PLAYLIST_MODE key: a stored name wins, SEQUENTIAL
     * applies when nothing is stored, and the playlist or service mode is used only when
     * preferences are missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * True for a non-null URL that differs from lastHtml. Example: with lastHtml set to a stream's
     * URL after a failed fetch, that URL gives false and the fetch is skipped, while any other URL
     * gives true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * A cached file counts as present only when the cache service is bound, the name is non-empty,
     * and the local path it maps to exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Turns a fetch result into the track-info dialog. It clears the task and pending item first,
     * so a later save or cancel sees nothing in flight, then posts the UI work to the handler so
     * it runs on the UI thread after the caller returns.
     */
    private void showTrackInfo(final AudioItem audioItem, final ItemResult itemResult) {
        this.currentTask = null;
        this.pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so its next show builds
                    // a fresh one through onCreateDialog.
                    Audio508091.this.removeDialog(3);
                    String shoutcastInfo = "";
                    // A null or empty result keeps the plain title and an empty shoutcast section,
                    // which onPrepareDialog then hides. Example: title A with song title B gives
                    // A, a blank line, then B.
                    if (itemResult != null && itemResult != ItemResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio508091.this.trackInfoTitle = itemResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + itemResult.getSongTitle() : audioItem.title;
                        // A status of 0 shows the offline message; any other value shows
                        // online.
                        String statusLine = Audio508091.this.getString(itemResult.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        // Each line formats one field of the result into its string resource; the
                        // five lines are joined with the platform line separator.
                        String currentListenersLine = Audio508091.this.getString(R.string.metadata_current_listeners, new Object[]{itemResult.currentListeners, itemResult.uniqueListeners});
                        String peakListenersLine = Audio508091.this.getString(R.string.metadata_peak_listeners, new Object[]{itemResult.peakListeners});
                        String maxListenersLine = Audio508091.this.getString(R.string.metadata_max_listeners, new Object[]{itemResult.maxListeners});
                        String bitrateLine = Audio508091.this.getString(R.string.metadata_bitrate, new Object[]{itemResult.bitrate});
                        shoutcastInfo = new StringBuilder().append(statusLine).append(lineSeparator).append(currentListenersLine).append(lineSeparator).append(peakListenersLine).append(lineSeparator).append(maxListenersLine).append(lineSeparator).append(bitrateLine).toString();
                    } else {
                        Audio508091.this.trackInfoTitle = audioItem.title;
                    }
                    Audio508091.this.trackInfoShoutcast = shoutcastInfo;
                    // Stream results carry no artist, album or year, so these are blanked to keep
                    // an earlier track's values out of the dialog.
                    Audio508091.this.trackInfoArtist = "";
                    Audio508091.this.trackInfoAlbum = "";
                    Audio508091.this.trackInfoYear = "";
                    Audio508091.this.trackInfoDescription = audioItem.description;
                    // A newly filled dialog starts at the top; only a restored one uses a saved
                    // scroll offset.
                    Audio508091.this.trackInfoScrollY = 0;
                    Audio508091.this.showingTrackInfo = true;
                    Audio508091.this.showDialog(2);
                    Audio508091.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive secondary tint and SHUFFLE in the active
     * primary tint; SRC_IN replaces the drawable's own color with the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    tintColor = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, repaints the icon, stores the
     * mode under PLAYLIST_MODE so getShuffleMode returns it, and shows msg when non-empty. The
     * options menu passes null for msg, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            // Switching to SHUFFLE reorders the local list at once; switching to SEQUENTIAL only
            // sets the mode field.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled here only when hasSameOrder reports it does not
            // share this playlist's order, which was shuffled just above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            // commit writes synchronously, so a getShuffleMode call right after sees the new
            // value.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint, and ALL_TRACKS the repeat icon in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat needs no reordering: the mode goes to the service and the local list, the icon is
     * repainted, the name is stored under REPEAT_MODE, and msg is shown when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Named preference file holding shuffle and repeat, opened in mode 0 (private). It is separate
     * from getPreferences, the activity's own file, which holds the list scroll row and playback
     * state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", 0);
    }

    /**
     * With the refresh item present the spinner starts now; otherwise startProgress is set so
     * onCreateOptionsMenu starts it when the menu is built.
     */
    private void startRefreshSpinner() {
        boolean startLater = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        }
        this.startProgress = startLater;
    }

    /**
     * Also clears startProgress, so a menu built later does not restart a spinner that was already
     * stopped.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgress = false;
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist slot, not the intent, so
     * that call must come before startService; the intent names Audio508091_playlist.json as the
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.action.SAVE", null, this, Audio508091_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508091_playlist.json");
        Audio508091_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Below API 23 there is no separate grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * On API 23 and later, changing system sounds needs the separate write-settings grant. This
     * asks for it first and parks type and track trackIndex until onActivityResult.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionCode = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        // which is the button pressed: -1 (positive, OK) opens the system write-settings screen
        // for this package with request code 50, which onActivityResult handles; -2 (negative) and
        // any other value drop the parked request.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio508091.this.pendingPermissionType = -1;
                        Audio508091.this.pendingPermissionCode = -1;
                        break;
                    }
                    case -2: {
                        Audio508091.this.pendingPermissionType = -1;
                        Audio508091.this.pendingPermissionCode = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melrolio.SelenaQuintanillaMusicaApp"));
                        Audio508091.this.startActivityForResult(intent, 50);
                    }
                }
            }
        };
        // Backing out of the dialog also drops the parked request, so a later settings result does
        // not act on it.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio508091.this.pendingPermissionType = -1;
                Audio508091.this.pendingPermissionCode = -1;
            }
        };
        this.showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * A phone type of 0 means the device has no phone radio. A missing TelephonyManager counts as
     * having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True whenever the service's playlist isSamePlaylist the local one, whether the service is
     * playing, paused or stopped; the controls and AudioServiceReceiver follow the service only in
     * that case.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; otherwise play
     * shows. Both buttons are looked up lazily, and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause = playing && this.isCurrentPlaylistPlaying() ? 1 : 0;
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int playVisibility = showPause != 0 ? View.GONE : View.VISIBLE;
            this.playButton.setVisibility(playVisibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int pauseVisibility = showPause != 0 ? View.VISIBLE : View.GONE;
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Repaints the control bar from the service. When the service holds this playlist it fills
     * duration, position, title and the seek listener; otherwise it resets everything to the idle
     * state with the no_track title. The seek bar is looked up again each call, since onStop
     * clears the field.
     */
    private void refreshPlayerControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or the
                    // placeholder is shown, so a title set by a broadcast, such as an error
                    // message, is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    // Total time follows the same rule as position: -1 shows 0:00.
                    int duration = this.audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    this.setTotalTimeText(totalTime);
                    // Starts the once-a-second updater only while playing; a paused track keeps
                    // its static position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is reset on every refresh. Only user drags act: the service seeks
                // only when it holds this playlist, but the time label follows the thumb either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio508091.this.audioService != null) {
                            if (Audio508091.this.isCurrentPlaylistPlaying()) {
                                Audio508091.this.audioService.seekTo(progress);
                            }
                            Audio508091.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle state: the seek bar is disabled and zeroed, blinking stops, and rows are
                // redrawn so none still shows the old playback state.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Leaves the time view visible after stopping, since the blinker may have stopped on an
     * invisible tick.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and then
     * reused through setText.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio508091_activity_title);
    }

    /**
     * textColor of -1 takes the text color from the toolbar theme. The secondary color is derived
     * from the primary when the theme allows and equals the primary otherwise.
     */
    private void applyToolbarColors(int textColor) {
        // With -1, the color comes from the toolbar theme's primary text color; when the theme has
        // no toolbar_theme attribute, primaryColor keeps its current value.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = textColor;
            }
        } else {
            this.primaryColor = textColor;
        }
        // The secondary tint starts equal to the primary and is derived from it only under a
        // toolbar theme.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels get the primary tint; the
        // shuffle and repeat indicators start in the secondary one until updateShuffleIcon and
        // updateRepeatIcon repaint them by mode.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ads load into contentAdLayout when the base class signals a delayed load, as onCreate also
     * does directly.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * backgroundColor of -1 means no toolbar swatch, so the control bar keeps its background; the
     * text color textColor is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    /**
     * Builds the screen in a fixed order: control bar and click wiring, the list, state restored
     * from the bundle, then the playlist (built now or requested from the manager), ads and
     * colors. Playback binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio508091_activity_title);
        // The control bar is a ViewStub filled with music_controls; an inflated id of -1 leaves
        // the inflated root with the id its own layout gives it.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control routes to onClick, which branches on the view id.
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
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so item changes do not trigger a relayout of the view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name resource id is looked up once; share text falls back to that name.
        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when a track-info dialog was showing or a fetch was still
        // pending. It selects a max age of 0 for the playlist load below instead of 24 hours.
        if (bundle != null) {
            // Keys here mirror those written in onSaveInstanceState. A restored pendingItem counts
            // as an open info flow too, since dialog 3 will fetch it again.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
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
                // A restored status is shown at once, before the service connects and
                // refreshPlayerControls may replace it.
                this.setTrackTitle(this.statusText);
            }
            this.startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track is started automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable list is requested from disk and arrives later by
        // broadcast, while a fixed list is built at once from the resource arrays. When it is
        // already busy, its broadcast will deliver the list, and only the flags and spinner need
        // setting.
        if (!Audio508091_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio508091_track_types, R.array.Audio508091_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start gives 86400000, so a saved list up to a day old is
                // reused; a restore with a track-info flow gives 0.
                long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // The fixed list is built from parallel resource arrays of files, titles,
                // descriptions and types under the asset folder, with the stored modes and the
                // class name as its id.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio508091/playlist_948066_456237_508091";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio508091_track_files, R.array.Audio508091_track_titles, R.array.Audio508091_track_descriptions, R.array.Audio508091_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshAdapter();
            }
        } else {
            // After a fresh start while the manager is busy, the expandable flag is still computed
            // so the refresh action appears; a restore already has both flags from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio508091_track_types, R.array.Audio508091_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio508091_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Volume keys on this screen control audio stream 3.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded at creation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text color from the toolbar theme;
        // onToolbarSwatchReady may later override it.
        this.applyToolbarColors(-1);
    }

    /**
     * Request code 50 is the return from the write-settings screen. With the grant now present and
     * a parked request, the flow moves on to the storage check; without it, the parked request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionCode != -1) {
                    this.requestStoragePermissionThenSet(this.pendingPermissionType, this.pendingPermissionCode);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Managed dialogs: showDialog calls this once per id and onPrepareDialog on every show, until
     * removeDialog discards the instance. Id 2 is the track-info dialog and id 3 the indeterminate
     * progress shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept, since onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing either way clears showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        Audio508091.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio508091.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so no result later opens dialog 2.
                        if (Audio508091.this.currentTask != null) {
                            Audio508091.this.currentTask.cancel(true);
                            Audio508091.this.currentTask = null;
                            Audio508091.this.pendingItem = null;
                            Audio508091.this.removeDialog(3);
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
     * Dialog 2 is filled from the stored fields: each optional section, with its heading, divider
     * line and text, shows only when its value is non-empty. Example: an empty artist hides
     * artist_heading, artist_line and artist_text, while a non-empty album shows its three views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the text is laid out; before
                        // layout the saved offset could exceed the content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio508091.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing
                        // else.
                        return;
                    }
                } else {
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
        } else if (id == 3) {
            // Picks how track info is fetched. Live streams are queried over the network, bundled
            // assets are read from the APK, and anything else is read from its URI. Every path
            // ends in showTrackInfo or the tag callback, which remove this dialog.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Only a stream not recorded in lastHtml is queried; a known bad URL goes
                    // straight to the dialog with an empty result.
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataFetchTask.ResultCallback streamListener = new MetadataFetchTask.ResultCallback(){

                            @Override
                            public void onResult(ItemResult itemResult) {
                                Audio508091.this.showTrackInfo(audioItem, itemResult);
                            }

                            // Codes -3 and -1 remember the stream URL as bad, so isNewHtml skips
                            // fetching it again. The task itself then calls onResult with
                            // ItemResult.empty().
                            @Override
                            public void onError(String url, int code) {
                                if (code == -3 || code == -1) {
                                    Audio508091.this.lastHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(streamListener);
                        // The task is stored in currentTask so cancelling dialog 3 or destroying
                        // the activity cancels it.
                        this.currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, ItemResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // The file's tags (or null when it cannot be read) go to the tag callback, which
                // fills and shows the info dialog.
                TrackInfoCallback tagListener = new Audio508091_TrackInfoCallback(this, audioItem);
                // Bundled tracks are read from the APK with the playlist folder as prefix.
                // Example: folder Music and uri a.mp3 open Music/a.mp3; an empty or null folder
                // opens a.mp3.
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTagTask = new AssetTrackInfoTask(tagListener);
                    this.currentTask = assetTagTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTagTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio508091.this.showTrackInfo(audioItem, ItemResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI by StreamTrackInfoTask.
                StreamTrackInfoTask remoteTagTask = new StreamTrackInfoTask(tagListener);
                this.currentTask = remoteTagTask;
                remoteTagTask.execute(new String[]{audioItem.uri});
                return;
            }
            // There is no item to fetch, which can happen when the dialog is restored without one,
            // so no track info can be had: the progress dialog is removed and the
            // unable_to_get_track_info toast shown. This is posted so it runs after the current
            // show call returns.
            if (this.handler != null) {
                this.handler.post(new Audio508091_UnableToGetInfoToast(this));
            }
        }
    }

    /**
     * Cancels an info fetch still running, so it cannot call back into a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu items matching the stored modes each time the menu opens, so they follow
     * changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the list options menu. Share is pinned as an action with show-as-action 2 (always)
     * when showShareAction is set, and removed otherwise. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier through startProgress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items either act and report handled, or fall through to the base class. The repeat items
     * need a loaded playlist; the shuffle items apply their mode but report unhandled, so the base
     * class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row and playback state are saved before the reload so refreshAdapter
                // can return to the same row.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio508091.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text: with a prepared service, the now-playing text formatted into
                // listening_to, then the URI of a remote item after a space; otherwise the local
                // current item through describeItem; and, as a last resort, listening_to with the
                // app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.appNameId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop is sent as an intent to the service; with the service unbound nothing
                // happens.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back to an expandable list, the manager's last status picks the reload: EXPANDED
     * expands again from resources, SAVED loads the saved file if it is at most a day old, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio508091_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Attaches the playlist to the list: an adapter is created once and later given each new
     * playlist. The row stored by savePlaybackState is scrolled to, then any pending auto play
     * runs if the service and playlist are both present.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio508091));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int scrollRow = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollRow);
            }
        }
        // Without a service or playlist the requests stay pending for audioConnection to handle
        // when the service binds.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Auto play starts only when the service is stopped, or paused on a different
            // playlist; a playing service, or one paused on this list, is left alone. Example: a
            // service paused on another list with AutoPlayTrack 2 plays track 2 here.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            // Cleared even when it did not play, so the request fires at most once.
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) return;
            boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * maxAgeMillis is the max age in milliseconds passed to the manager with the load request.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver turns into an expand.
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.action.LOAD", null, this, Audio508091_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508091_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A list built from only the
     * folder, stored modes and id is placed in the static slot first, and the manager is told to
     * save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio508091_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio508091/playlist_948066_456237_508091";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio508091_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508091_track_files);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508091_track_titles);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508091_track_descriptions);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508091_track_types);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio508091_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Scroll row and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Stores the track-info and status fields under the keys onCreate reads back. pendingItem is
     * stored only when a fetch is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Records the first fully visible row (0 when none is fully visible and the lookup returns
     * -1), plus the playlist's playback state name and current index, in the activity's own
     * preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleRow = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == -1) {
                firstVisibleRow = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);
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
     * Binds to the audio and cache services and registers the three local receivers; onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, this, AudioService.class);
            // The bind intent carries a player type of 0, as the play button's request does.
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when the field is null, and onStop nulls them, so a start
        // never registers the same receiver twice.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Controls repaint now, and again in audioConnection once the service connects.
        this.refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already writing it, cancels the cache
     * pass, unbinds both services, and removes the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio508091_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Routes all control-bar clicks. When the service holds this playlist, next and previous
     * become intents to the service; otherwise they only move the local cursor and redraw rows,
     * with an error toast when no playlist exists.
     */
    @Override
    public void onClick(View view) {
        RecyclerView.Adapter adapter;
        Intent intent;
        if (view == null) return;
        switch (view.getId()) {
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            case R.id.next: {
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            case R.id.prev: {
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return;
            }
            case R.id.play: {
                if (this.audioService != null) {
                    // Play hands the local list to the service and starts at its current index, or
                    // index 0 without a playlist. With the service unbound, play does nothing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio508091.getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A negative position from the adapter is ignored; anything else plays that row.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio508091.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id carries
     * the position, which onContextItemSelected reads back. Group 6 is info, 1 ringtone (only with
     * a phone radio), 2 notification sound, 3 alarm sound and 4 share, each behind its flag.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches long-press choices by group id, with the track index taken from the item id; an
     * item id of -1 and unknown groups go to the base class. Known groups return true even when
     * they stop early, so the base class never sees them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 14: 
            case 15: {
                // Groups 14 and 15 both play the chosen track.
                this.playTrack(trackIndex);
                Audio508091.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 6: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                audioItem.type.isLiveStream();
                // The item is parked and the progress dialog shown; onPrepareDialog for id 3
                // starts the fetch.
                this.pendingItem = audioItem;
                this.showDialog(3);
                return true;
            }
            case 1: {
                if (!this.ringtoneEnabled) return true;
                // Groups 1 to 3 set a system sound. With the write-settings grant the flow goes
                // straight to the storage check; without it the user is first sent to the settings
                // screen. The group number becomes the parked type.
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionThenSet(1, trackIndex);
                    return true;
                } else {
                    this.requestWriteSettingsThenSet(1, trackIndex);
                    return true;
                }
            }
            case 2: {
                if (!this.notificationEnabled) return true;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionThenSet(2, trackIndex);
                    return true;
                } else {
                    this.requestWriteSettingsThenSet(2, trackIndex);
                    return true;
                }
            }
            case 3: {
                if (!this.alarmEnabled) return true;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionThenSet(3, trackIndex);
                    return true;
                } else {
                    this.requestWriteSettingsThenSet(3, trackIndex);
                    return true;
                }
            }
            case 4: {
                if (!this.shareTrackEnabled) return true;
                // Share builds its text with describeItem and falls back to listening_to with the
                // app name.
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String shareText = this.describeItem(audioItem);
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.appNameId)});
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                } else {
                    return true;
                }
            }
            case 16: {
                Intent intent;
                // Groups 16 and 17 pause or stop the service only when the row is the current
                // track of the list the service holds; other rows are ignored.
                if (this.audioService == null || this.playlist == null) return true;
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return true;
                if (!this.playlist.isCurrentIndex(trackIndex)) return true;
                this.audioService.errorCount = 0;
                this.audioService.setAutoPlay(false);
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            case 17: {
                Intent intent;
                if (this.audioService == null || this.playlist == null) return true;
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return true;
                if (!this.playlist.isCurrentIndex(trackIndex)) return true;
                this.audioService.errorCount = 0;
                this.audioService.setAutoPlay(false);
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            // Group 11 downloads a non-live track that isDownloadable and plays it when the download
            // completes. The play request travels as a PendingIntent for the cache service to fire
            // later.
            case 11: {
                Intent intent;
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                if (!audioItem.isDownloadable()) return true;
                if (audioItem.type.isLiveStream()) return true;
                // Separate request codes from IdGenerator keep the play and load PendingIntents
                // distinct, since PendingIntents with equal intents and equal request codes are
                // shared.
                int requestCode = IdGenerator.nextId();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX", Audio508091_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", title);
                }
                // A PendingIntent for loading Audio508091_playlist.json travels inside the play
                // intent, beside the playlist id and manager prefix.
                Intent loadIntent = Audio508091_PlaylistManager.createLoadIntent(this, "Audio508091_playlist.json");
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the DOWNLOAD action starts
                // it with the same URI, auto-play flag and PendingIntent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadAndPlay(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Audio508091.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Group 12 queues a download of a non-live downloadable track without playing it.
            case 12: {
                Intent intent;
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                if (!audioItem.isDownloadable()) return true;
                if (audioItem.type.isLiveStream()) return true;
                if (this.audioCacheService != null) {
                    this.audioCacheService.queueDownload(audioItem.uri);
                    return true;
                } else {
                    intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }
            // Group 13 cancels a download, and only through a bound cache service.
            case 13: {
                if (this.playlist == null) return true;
                if (this.audioCacheService == null) return true;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            // Group 19 deletes the cached copy, directly or through the DELETE action when the
            // cache service is unbound.
            case 19: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                if (this.audioCacheService != null) {
                    this.audioCacheService.delete(audioItem.uri);
                    return true;
                } else {
                    Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                }
                return true;
            }
            // Group 18 rewinds a track to 0. For the service's current track the service seeks to
            // 0 and the cached position is reset; for other rows only the cache service's stored
            // position is reset. Rows are redrawn when anything changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) return true;
                boolean changed = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUrl(trackIndex), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setPosition(this.playlist.getUrl(trackIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
        }
    }

    /**
     * Selects index trackIndex and asks the service to play it. Nothing is sent when the adapter
     * has no item at trackIndex or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The local index is set before the adapter lookup, so even a refused play moves the
            // cursor.
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // trackTitleView is cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // When the service reference exists but the connection flag is down, the play intent
            // is reused to bind again and the connection callback repaints the controls; otherwise
            // they repaint now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerControls();
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The time views are looked up on first use and kept.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the track at index trackIndex as a ringtone (type 1), notification sound (2) or alarm
     * (3) once external storage may be written. If storage cannot be written yet, type and
     * trackIndex are parked in the pending fields and the flow resumes in onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex) {
        // Parking happens before the permission check, so both the rationale dialog's OK button
        // and onRequestPermissionsResult find the type and index.
        this.pendingPermissionType = type;
        this.pendingPermissionCode = trackIndex;
        // A result other than 0 means the storage permission is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system suggests a rationale, a dialog explains first and its OK button
            // sends the request; otherwise the request goes out at once. Either way the type (1, 2
            // or 3) is the request code, which onRequestPermissionsResult uses to pick the sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 (OK) leaves the switch and requests the permission; -2 and any other
                        // value drop the parked request.
                        switch (which) {
                            default: {
                                Audio508091.this.pendingPermissionType = -1;
                                Audio508091.this.pendingPermissionCode = -1;
                                return;
                            }
                            case -2: {
                                Audio508091.this.pendingPermissionType = -1;
                                Audio508091.this.pendingPermissionCode = -1;
                                return;
                            }
                            case -1: 
                        }
                        ActivityCompat.requestPermissions(Audio508091.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio508091.this.pendingPermissionType);
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio508091.this.pendingPermissionType = -1;
                        Audio508091.this.pendingPermissionCode = -1;
                    }
                };
                this.showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            return;
        }
        // Already granted: the type maps to the sound type setAsSound takes, 1 to 1, 2 to 2 and 3
        // to 4, and the parked request is cleared.
        switch (type) {
            case 1: {
                this.setAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, 4);
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionCode = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionThenSet. Only a non-empty result
        // whose first entry is 0 (granted) sets the sound, using the parked track index; the
        // parked request is cleared afterwards in every case, other codes included.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setAsSound(this.pendingPermissionCode, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setAsSound(this.pendingPermissionCode, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setAsSound(this.pendingPermissionCode, 4);
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 have names: ringtone, notification sound and alarm sound; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Formats an item for sharing. With a title, any artist, album and year are added in
     * parentheses, joined by commas, and a remote item then gets its URI after a space; with no
     * title the URI alone is used. The text is wrapped in listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title T with artist A and year Y gives T (A, Y); album B alone gives T
                // (B); no details leaves T unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                itemText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{itemText});
    }

    /**
     * Hands the service a freshly loaded or expanded playlist while keeping its position in step
     * with what the service is already playing. Both callers assign this.playlist to newPlaylist
     * before calling, so the isEqualTo check below compares the service's list against the new one,
     * not the list it replaces.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service nothing happens; a service with no list simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service's list is not equal to the new one but is the same playlist,
                // the new list's current index is moved to the item the service is playing; a
                // different playlist makes the method return without handing anything over.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it points at the item it plays;
                    // otherwise the new list is searched by item, then by URL. Example: the
                    // service plays a track at index 3 of its list that sits at index 5 of the new
                    // list, so the new list's index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list even when isEqualTo held, so
                // the rows show the live state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // errorCount is reset whenever the service receives a new list here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the UI thread, reading the
     * owner's fields directly. onPostExecute redraws the rows only when a record changed and the
     * task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Audio508091 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object ... params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is checked, and the result
            // is false.
            if (playlist != null && this.owner.audioCacheService != null) {
                // Both conditions are read once per pass, so every track is judged against the
                // same storage and network state.
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                final AudioService audioService = this.owner.audioService;
                if (audioService != null) {
                    // isCurrentPlaylist says whether the service plays this playlist; only then is its
                    // current item used to match rows.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Rows are matched against the service's current item only when the service
                    // holds this playlist; otherwise a placeholder item is used for matching.
                    AudioItem audioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null) continue;
                        String uri = trackItem.uri;
                        boolean isCurrentItem = trackItem.isSameAs(audioItem);
                        if (this.owner.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is gone, or whose storage is
                            // unavailable, loses the mark. A record in state DOWNLOADED without
                            // the mark gets the mark if the file exists, and goes back to NONE if
                            // not.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                                    this.owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                    this.owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With downloads allowed, a QUEUED downloadable non-live track is
                            // queued again; a PLAYING or STREAMING record on any track the service
                            // is not playing becomes STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    this.owner.audioCacheService.queueDownload(trackItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track then gets the state matching the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused, and no change
                        // otherwise.
                        if (isCurrentPlaylist && isCurrentItem) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheState cacheState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService = this.owner.audioCacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    audioCacheService = this.owner.audioCacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) continue;
                                audioCacheService = this.owner.audioCacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setState(uri, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a playback service only the downloaded checks run; no play states
                    // are touched.
                    int trackCount = playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (this.owner.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                this.owner.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                    this.owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the list from the static
     * slot; NOT_LOADED asks for an expand from resources; SAVED needs nothing; an ERROR with the
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pushToService is decided before this.playlist is replaced, so it tests the
                // service's list against the old local list: true when the service has no list or
                // holds the same playlist.
                int pushToService = Audio508091.this.audioService != null && (Audio508091.this.audioService.getPlaylist() == null || Audio508091.this.audioService.getPlaylist().isSamePlaylist(Audio508091.this.playlist)) ? 1 : 0;
                Playlist.RepeatMode repeatMode = Audio508091.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio508091.this.getShuffleMode();
                Playlist playlist = Audio508091_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio508091.this.playlist = playlist;
                    // The stored shuffle and repeat modes, read before the assignment, override
                    // whatever the loaded list carries.
                    Audio508091.this.playlist.repeatMode = repeatMode;
                    Audio508091.this.playlist.shuffleMode = shuffleMode;
                    Audio508091.this.syncServicePlaylist(Audio508091.this.playlist);
                    Audio508091.this.refreshAdapter();
                    Audio508091.this.updateShuffleIcon(Audio508091.this.getShuffleMode());
                    Audio508091.this.updateRepeatIcon(Audio508091.this.getRepeatMode());
                    // The loaded list, now carrying the stored modes, is written back through
                    // savePlaylist.
                    Audio508091.this.savePlaylist();
                    if (pushToService != 0) {
                        Audio508091.this.audioService.setPlaylist(Audio508091.this.playlist);
                        Audio508091.this.audioService.errorCount = 0;
                    }
                    Audio508091.this.refreshPlayerControls();
                    if (Audio508091.this.audioService != null && Audio508091.this.isCurrentPlaylistPlaying() && Audio508091.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio508091.this.blinker != null) {
                        Audio508091.this.blinker.start();
                    }
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio508091.this.expandPlaylist();
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except the save, since the expand request asked the manager
                // to save after expanding; the spinner stops even when no list came back.
                int pushToService = Audio508091.this.audioService != null && (Audio508091.this.audioService.getPlaylist() == null || Audio508091.this.audioService.getPlaylist().isSamePlaylist(Audio508091.this.playlist)) ? 1 : 0;
                Playlist.RepeatMode repeatMode = Audio508091.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio508091.this.getShuffleMode();
                Playlist playlist = Audio508091_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio508091.this.playlist = playlist;
                    Audio508091.this.playlist.repeatMode = repeatMode;
                    Audio508091.this.playlist.shuffleMode = shuffleMode;
                    Audio508091.this.syncServicePlaylist(Audio508091.this.playlist);
                    Audio508091.this.refreshAdapter();
                    Audio508091.this.updateShuffleIcon(Audio508091.this.getShuffleMode());
                    Audio508091.this.updateRepeatIcon(Audio508091.this.getRepeatMode());
                    if (pushToService != 0) {
                        Audio508091.this.audioService.setPlaylist(Audio508091.this.playlist);
                        Audio508091.this.audioService.errorCount = 0;
                    }
                }
                Audio508091.this.stopRefreshSpinner();
            } else {
                String status;
                if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS")) != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio508091.this.stopRefreshSpinner();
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

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows AudioService broadcasts, but only while the service holds this playlist; otherwise
     * every broadcast is ignored, so a different list playing elsewhere never changes this screen.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if (!Audio508091.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(string)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE"));
                intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                switch (playbackState) {
                    // Preparing shows the pause button at once and zeroes the position, so the
                    // controls react before playback starts.
                    case Preparing: {
                        if (Audio508091.this.audioService != null) {
                            Audio508091.this.setTrackTitle(Audio508091.this.audioService.getNowPlayingText());
                        }
                        Audio508091.this.updatePlayPauseButtons(true);
                        Audio508091.this.stopBlinking();
                        if (Audio508091.this.seekBar != null) {
                            Audio508091.this.seekBar.setProgress(0);
                        }
                        Audio508091.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio508091.this.seekBar == null) {
                            Audio508091.this.seekBar = (SeekBar)Audio508091.this.findViewById(R.id.seekbar);
                        }
                        if (Audio508091.this.seekBar != null) {
                            Audio508091.this.seekBar.setProgress(0);
                        }
                        Audio508091.this.setCurrentTimeText("0:00");
                        Audio508091.this.updatePlayPauseButtons(false);
                        Audio508091.this.stopBlinking();
                        // A stopped track blanks a real title but keeps the no_track placeholder.
                        if (Audio508091.this.statusText != null && !Audio508091.this.statusText.equals(Audio508091.this.getString(R.string.no_track))) {
                            Audio508091.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs a full refresh, which also sets the duration and restarts
                        // the progress updater.
                        Audio508091.this.refreshPlayerControls();
                        Audio508091.this.updatePlayPauseButtons(true);
                        Audio508091.this.stopBlinking();
                        break;
                    }
                    // Paused is the one state that starts the blinker; the other branches stop it
                    // through stopBlinking.
                    case Paused: {
                        Audio508091.this.updatePlayPauseButtons(false);
                        if (Audio508091.this.blinker != null) {
                            Audio508091.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = Audio508091.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(string)) {
                if (Audio508091.this.seekBar != null) {
                    // The bar and label jump to the position the broadcast carries, independent of
                    // the once-a-second updater.
                    int seekPosition = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);
                    Audio508091.this.seekBar.setProgress(seekPosition);
                    Audio508091.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string)) {
                String nowPlayingText = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");
                string = nowPlayingText;
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    string = Audio508091.this.getString(R.string.no_track);
                } else if (Audio508091.this.audioService != null && Audio508091.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio508091.this.statusText != null && !Audio508091.this.statusText.equals(Audio508091.this.getString(R.string.no_track))) {
                    string = "";
                }
                Audio508091.this.setTrackTitle(string);
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(string)) {
                return;
            } else if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(string) && (string = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE")) != null) {
                Audio508091.this.setTrackTitle(string);
            }
        }
    }

}
