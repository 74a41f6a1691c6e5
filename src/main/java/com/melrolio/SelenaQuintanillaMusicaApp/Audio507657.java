/*
 * Shows a fixed list of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, while the actual playback runs in a bound AudioService and the download and cache
 * state lives in a bound AudioCacheService. The playlist is built straight from array resources,
 * or, when those resources need expanding, loaded or expanded by Audio507657_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop unbinds and unregisters them, so every
 * path that touches a service has to cope with a null service. The screen's playlist and the
 * service's playlist are matched through isSamePlaylist, and the controls act on the service only
 * when both hold the same list. Shuffle and repeat modes persist in shared preferences, which take
 * precedence over the playlist's own fields.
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

public class Audio507657
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.TrackContextMenuListener {
    /**
     * Shared by every instance and consulted only by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Resource id of the app name, used for the fallback share text; -1 means not resolved yet,
     * and onCreate fills it from AppConfig.
     */
    int appNameId;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcast;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, and onPrepareDialog reapplies it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2. showTrackInfo fills them,
     * onPrepareDialog reads them, and the bundle carries them across recreation, so a dialog that
     * is open survives rotation with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. Non-null means a fetch
     * is pending. When onCreate restores it from the bundle, it asks for the playlist load with a
     * max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -1 or -3. isNotLastBadHtml
     * compares against it so that stream is not fetched again. It is persisted under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this screen's track resources. It gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played once the service and the playlist are both ready. Each
     * consumer resets it to false, so it fires at most once.
     */
    private boolean autoPlayFromStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null when needRefreshAction is false or before
     * onCreateOptionsMenu has run, which is why startRefreshAnimation defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is showing. Its OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * The menu type (1 ringtone, 2 notification, 3 alarm) and the list position waiting on a
     * permission answer, both -1 when nothing is pending. The type doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created lazily.
     */
    private Toast toast = null;
    /**
     * Colour filters for the controls. iconColor marks active items and selectedColor marks
     * inactive shuffle and repeat states. applyToolbarColor recomputes both from the toolbar theme
     * or swatch.
     */
    private int iconColor = -536870913;
    private int selectedColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is requested and serviceBound once the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Which visibility the blink runnable applies next; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it, which
     * is the main thread for an Activity.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a real title is already shown. It is saved in the bundle.
     */
    private String statusText;
    private AudioCacheService cacheService;
    /**
     * Same pattern as serviceBound/serviceBinding, but for AudioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either in onServiceConnected or in updateAdapter, whichever finds both the service and
     * the playlist ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the screen's playlist with the
     * service's playlist and plays any pending auto-play request.
     */
    private ServiceConnection playlistConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service. Its get() can yield null, which is
            // why each use below checks audioService for null.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshed at once so the seek bar, times and buttons show the service's current
            // state.
            Audio507657.this.updatePlayback();
            // A service left paused on this same playlist resumes the blinking time display, as
            // the Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // If the service already holds a non-empty playlist that is the same list, the
            // service's instance is adopted so its current index and state stay intact. A
            // different non-empty list in the service is left alone. An empty or missing one is
            // replaced by this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending index wins over play-from-start. For example, autoPlayTrack 3 plays
                // track 3 and then resets to -1 so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    Audio507657.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                } else if (autoPlayFromStart) {
                    Audio507657.this.playTrack(0);
                    autoPlayFromStart = false;
                }
            }
            // Icons come from the persisted preferences, not from the adopted playlist.
            Audio507657.this.updateShuffleIcon(Audio507657.this.getShuffleMode());
            Audio507657.this.updateRepeatIcon(Audio507657.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // serviceBinding stays set, so onStart does not request a second bind while the system
            // reconnects; onStop still unbinds.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once connected it points the service at its cache record
     * files and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            // One cache file shared with other audio screens by name, plus one specific to this
            // screen.
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio507657_cache.dat");
            // With the cache service bound, its records are reconciled with the playlist.
            CacheSyncTask task = new CacheSyncTask();
            // The task reads playlist and services through this reference, so it must be set
            // before execute.
            task.activity = Audio507657.this;
            cacheSyncTask = task;
            task.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping the loader on disconnect keeps it from being used against a cache that is
            // gone.
            playlistLoader = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            if (timeCurrent != null) {
                // The visibility is chosen from the current flag and then the flag flips, so
                // successive ticks alternate visible and invisible. stopBlink forces it back to
                // visible.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrent.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time once a second while the service plays. Each run
     * reposts itself on the seek bar, and the chain ends as soon as the service is not playing, so
     * updatePlayback must restart it when playback resumes.
     */
    private Runnable progressRunnable = new Runnable(){

        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            // The service reports -1 when no position is known. That case shows "0:00" instead of
            // formatting -1.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                Audio507657.this.setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                Audio507657.this.setCurrentTime("0:00");
            }
            if (!audioService.isPlaying()) return;
            seekBar.postDelayed(progressRunnable, 1000L);
        }
    };

    public Audio507657() {
        // -1 marks the app name id as unresolved until onCreate looks it up.
        appNameId = -1;
    }

    /**
     * Builds "title (artist, album, year)", appends the uri for remote items, and wraps the result
     * in the listening_to format. For example, title "Song", artist "A", no album and year "1994"
     * gives "Song (A, 1994)", and a remote item adds a space and its uri.
     */
    private String getTrackShareText(AudioItem audioItem) {
        String shareText = "";
        // A null item still yields the listening_to text, formatted with an empty string.
        if (audioItem == null) return this.getString(R.string.listening_to, new Object[]{shareText});
        String text = audioItem.title;
        // With an empty title the parenthesised metadata is skipped, and the share text is the
        // bare uri, or empty if there is none.
        if (text != null && text.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The first field after "(" has no leading comma, and each later one gets ", ". For
            // example, album "B" with year "1994" and no artist gives "Song (B, 1994)".
            if (hasArtist || hasAlbum || hasYear) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(text);
                stringBuilder.append(" (");
                text = stringBuilder.toString();
                if (hasArtist) {
                    StringBuilder artistBuilder = new StringBuilder();
                    artistBuilder.append(text);
                    artistBuilder.append(artist);
                    text = artistBuilder.toString();
                    if (hasAlbum) {
                        StringBuilder albumBuilder = new StringBuilder();
                        albumBuilder.append(text);
                        albumBuilder.append(", ");
                        albumBuilder.append(album);
                        text = albumBuilder.toString();
                    }
                    if (hasYear) {
                        StringBuilder yearBuilder = new StringBuilder();
                        yearBuilder.append(text);
                        yearBuilder.append(", ");
                        yearBuilder.append(year);
                        text = yearBuilder.toString();
                    }
                } else if (hasAlbum) {
                    StringBuilder albumBuilder = new StringBuilder();
                    albumBuilder.append(text);
                    albumBuilder.append(album);
                    text = albumBuilder.toString();
                    if (hasYear) {
                        StringBuilder yearBuilder = new StringBuilder();
                        yearBuilder.append(text);
                        yearBuilder.append(", ");
                        yearBuilder.append(year);
                        text = yearBuilder.toString();
                    }
                } else if (hasYear) {
                    StringBuilder yearBuilder = new StringBuilder();
                    yearBuilder.append(text);
                    yearBuilder.append(year);
                    text = yearBuilder.toString();
                }
                StringBuilder closingBuilder = new StringBuilder();
                closingBuilder.append(text);
                closingBuilder.append(")");
                text = closingBuilder.toString();
            }
            // Remote items carry a shareable uri, so it follows the text after a single space.
            // Local items share only the text.
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(text);
                    stringBuilder.append(" ");
                    text = stringBuilder.toString();
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(text);
                stringBuilder.append(audioItem.uri);
                shareText = stringBuilder.toString();
            } else {
                shareText = text;
            }
        } else {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
                shareText = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, new Object[]{shareText});
    }

    /**
     * Records the pending request and then checks WRITE_EXTERNAL_STORAGE, where 0 is
     * PERMISSION_GRANTED. If permission is missing, it asks for it, after a rationale dialog when
     * the platform wants one, and returns. Otherwise it sets the sound at once. Menu type 3 maps
     * to ringtone type 4 (alarm), 2 to 2 (notification) and 1 to 1 (ringtone).
     */
    private void setRingtoneWithPermission(int menuType, int position) {
        this.pendingRingtoneType = menuType;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is the positive button and -2 the negative. Only OK goes on to the
                        // system prompt, with the pending menu type as request code. Any other
                        // answer drops the pending request.
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio507657.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio507657.this.pendingRingtoneType);
                                return;
                            }
                            case -2:
                            default: {
                                Audio507657.this.pendingRingtoneType = -1;
                                Audio507657.this.pendingPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    // Back or a touch outside the dialog counts as a refusal and clears the
                    // pending request.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio507657.this.pendingRingtoneType = -1;
                        Audio507657.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // The menu type is the request code, so onRequestPermissionsResult can map it back to
            // the sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuType);
            return;
        }
        switch (menuType) {
            default: {
                break;
            }
            case 3: {
                this.setRingtone(position, 4);
                break;
            }
            case 2: {
                this.setRingtone(position, 2);
                break;
            }
            case 1: {
                this.setRingtone(position, 1);
                break;
            }
        }
        // Reached only when permission is already held, so the request is complete and the pending
        // state is cleared.
        this.pendingRingtoneType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks Audio507657_PlaylistManager to load the saved JSON playlist and forwards maxAgeMillis
     * as an extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.action.LOAD", null, this, Audio507657_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507657_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends the pending fetch and posts the dialog work to the handler, so the dialogs are changed
     * on the handler's thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem audioItem, final ItemResult itemResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        Handler handler = this.handler;
        if (handler == null) return;
        handler.post(new Runnable(){

            @Override
            public final void run() {
                String shoutcastText;
                // The progress dialog is removed, not just dismissed, so onCreateDialog builds a
                // fresh one for the next fetch.
                Audio507657.this.removeDialog(3);
                // The empty ItemResult is compared by reference and treated like null, so no
                // listener statistics are shown for it.
                if (itemResult != null && itemResult != ItemResult.empty()) {
                    // With a song title, the dialog title becomes the item title, a blank line and
                    // then the stream's song title.
                    String separator = System.getProperty("line.separator");
                    Audio507657.this.trackInfoTitle = itemResult.getSongTitle().length() > 0
                            ? audioItem.title + separator + separator + itemResult.getSongTitle()
                            : audioItem.title;
                    // Five lines: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners and bitrate.
                    shoutcastText = new StringBuilder()
                            .append(Audio507657.this.getString(itemResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                            .append(Audio507657.this.getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners)).append(separator)
                            .append(Audio507657.this.getString(R.string.metadata_peak_listeners, itemResult.peakListeners)).append(separator)
                            .append(Audio507657.this.getString(R.string.metadata_max_listeners, itemResult.maxListeners)).append(separator)
                            .append(Audio507657.this.getString(R.string.metadata_bitrate, itemResult.bitrate)).toString();
                } else {
                    Audio507657.this.trackInfoTitle = audioItem.title;
                    shoutcastText = "";
                }
                Audio507657.this.trackInfoShoutcast = shoutcastText;
                // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                // streams.
                Audio507657.this.trackInfoArtist = "";
                Audio507657.this.trackInfoAlbum = "";
                Audio507657.this.trackInfoYear = "";
                Audio507657.this.trackInfoDescription = audioItem.description;
                Audio507657.this.trackInfoScrollY = 0;
                Audio507657.this.showingTrackInfo = true;
                Audio507657.this.showDialog(2);
                Audio507657.this.isNotLastBadHtml(audioItem.uri);
            }
        });
    }

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle icon in the inactive colour. SHUFFLE tints
     * it with the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        switch (shuffleMode) {
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SHUFFLE: {
                int color = this.iconColor;
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                int color = this.selectedColor;
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, updates the icon,
     * persists it as PLAYLIST_MODE and shows the message if there is one. Callers from the options
     * menu pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service holds the same instance, it was shuffled just above and
            // hasSameOrder is true, so it is not reshuffled. A separate instance with a different
            // order is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in the inactive colour, ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        switch (repeatMode) {
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                int color = this.iconColor;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = this.selectedColor;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                // The second setColorFilter replaces the primary-colour filter, so iconColor is
                // what shows.
                imageView.setColorFilter(primaryColor);
                int color = this.iconColor;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, refreshes the icon, persists it as
     * REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument. The
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing and holds this screen's playlist.
     * Otherwise play is shown, so another screen's playback never shows as paused-able here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * False for a null uri or for the uri remembered as bad. onPrepareDialog uses it to skip a
     * metadata fetch that already failed.
     */
    private boolean isNotLastBadHtml(String uri) {
        if (uri == null) return false;
        if (uri.equals(this.lastBadHtml)) return false;
        return true;
    }

    /**
     * Stores the pending request and asks to open the system write-settings screen. Request code
     * 50 brings the answer back to onActivityResult, which re-checks canWriteSettings and resumes
     * setRingtoneWithPermission.
     */
    private void requestWriteSettings(int menuType, int position) {
        this.pendingRingtoneType = menuType;
        this.pendingPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri names this package, so the settings screen opens on this
                        // app's switch.
                        intent.setData(Uri.parse("package:com.melrolio.SelenaQuintanillaMusicaApp"));
                        Audio507657.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Audio507657.this.pendingRingtoneType = -1;
                        Audio507657.this.pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio507657.this.pendingRingtoneType = -1;
                Audio507657.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded list to the service without losing its place. If the
     * service holds an unrelated playlist (not isSamePlaylist), it is left untouched. If it holds the
     * very instance this activity already had, only the player state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service's current instance differs from the one this screen held, the
                // playing position has to be found again in the new list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item matches what is playing.
                    // Otherwise the playing item is looked up in the new list, first as the same
                    // object and then by uri. For example, a track at uri u that is index 5 in the
                    // new list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, when nothing matched, leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the play/pause/stop state over, so the list draws the right row state
                // after the swap.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached also when the service had no playlist, so a new list is always handed over
            // when a service exists.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null) return;
        if (message.length() <= 0) return;
        // One Toast is reused, so a new message replaces the shown one instead of queueing behind
        // it.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * A colour of -1 means none was supplied. iconColor is then taken from the primary text colour
     * of the toolbar_theme style, and it keeps its previous value if the theme has none.
     * selectedColor is the theme's secondary text colour for that icon colour, or iconColor itself
     * when no theme is set.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleRes));
                this.iconColor = textColor;
            }
        } else {
            this.iconColor = textColor;
        }
        this.selectedColor = this.iconColor;
        int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            this.selectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleRes), this.iconColor);
        }
        // Every control that exists in the layout is tinted. The shuffle and repeat indicators get
        // the inactive colour here, and updateShuffleIcon and updateRepeatIcon retint them for the
        // current mode.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.iconColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.iconColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView == null) return;
        totalView.setTextColor(this.iconColor);
    }

    /**
     * Needs external storage in the "mounted" state and a valid playlist index. It refuses live
     * streams, and refuses ringtones (type 1) on devices without a phone radio. On success the
     * item, its folder and the type go to SetRingtoneService, whose answer is broadcast back.
     */
    private void setRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem;
            if (this.playlist.isValidIndex(position)) {
                audioItem = this.playlist.getItem(position);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.isPhoneDevice() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this one, but a missing view
     * is tolerated.
     */
    private void setTotalTime(String time) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotal == null) return;
        this.timeTotal.setText(time);
    }

    /**
     * Moves the screen's cursor to position, fetches the item through the adapter that wraps this
     * same playlist, and hands the playlist to the service with errorCount reset and autoplay off.
     * It then starts the service with the play action and the track index, and returns quietly if
     * there is no item or no service.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;
        if (audioItem == null) return;
        if (this.audioService == null) return;
        this.audioService.setPlaylist(this.playlist);
        this.audioService.errorCount = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", position);
        this.startService(intent);
        // Clearing the cached title view makes updatePlayback replace the title with the new
        // now-playing text.
        this.trackTitle = null;
        // If not yet bound, the result is applied in onServiceConnected.
        if (!serviceBound) {
            serviceBinding = true;
            // The play intent itself is used to bind, so the service is created if needed and
            // playTrack results reach onServiceConnected.
            this.bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updatePlayback();
    }

    /**
     * Lazy lookup as in setTotalTime. The blink runnable and stopBlink depend on this cached view.
     */
    private void setCurrentTime(String time) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent == null) return;
        this.timeCurrent.setText(time);
    }

    /**
     * Builds the constant event name "audio_event".
     */
    private static String getEventName() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Audio".toLowerCase());
        stringBuilder.append("_event");
        return stringBuilder.toString();
    }

    /**
     * Maps 4 to alarm_sound, 2 to notification_sound and 1 to ringtone, and throws for any other
     * value. The callers in this class pass only 1, 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1:
        }
        return this.getString(R.string.ringtone);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons still reflect the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitle == null) {
            this.trackTitle = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitle == null) return;
        this.trackTitle.setText(title);
    }

    /**
     * Publishes a playlist built from folder, source, modes and this class's name as id through
     * the manager's static current playlist. It then starts the EXPAND action with the track
     * resource arrays and SAVE_AFTER_EXPANDING, and starts the refresh animation, which stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio507657_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio507657/playlist_948066_456237_507657";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        // The id is the class name, the same as for the resource-built list in onCreate, so
        // isSamePlaylist can match both.
        playlistExpander.id = this.getClass().getName();
        Audio507657_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507657_track_files);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507657_track_titles);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507657_track_descriptions);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507657_track_types);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507657_playlist.json");
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The first call creates the PlaylistAdapter with this activity as its listeners, and later
     * calls swap the playlist into it. It then restores the scroll position saved by saveListIndex
     * and serves any pending auto-play.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio507657));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Mode 0 is private mode. getPreferences uses a file named after this activity, unlike
        // getAudioPreferences.
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null) {
            // Returning before autoPlayTrack is reset keeps the request for onServiceConnected
            // when the service is not bound yet.
            if (this.audioService == null) return;
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list. For example, another list that is actually playing is not interrupted, but
                // a paused one is replaced.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFromStart) return;
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFromStart = false;
        }
    }

    /**
     * Preferences file named after the audio activity, not this screen, so every reader of that
     * file sees the same modes.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.AudioActivity", 0);
    }

    /**
     * The stored REPEAT_MODE name wins, defaulting to OFF. valueOf throws if the stored string is
     * not a constant name. The playlist and service fallbacks are reached only if the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) return repeatMode;
        if (this.playlist != null) return this.playlist.repeatMode;
        if (this.audioService != null) return this.audioService.getRepeatMode();
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) return shuffleMode;
        if (this.playlist != null) return this.playlist.shuffleMode;
        if (this.audioService != null) return this.audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playback state and current track. updateAdapter reads "listIndex" back to restore the
     * scroll.
     */
    private void saveListIndex() {
        if (this.layoutManager == null) return;
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = firstVisible;
        if (firstVisible == -1) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True only when the service holds this screen's list. The controls, seek bar and broadcast
     * handling use it so this screen never drives or mirrors another list's playback.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so it is treated as
     * granted; Settings.System.canWrite exists from 23 on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without a phone radio. A missing TelephonyManager
     * is treated as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager == null) return true;
        if (telephonyManager.getPhoneType() != 0) return true;
        return false;
    }

    /**
     * False without a cache service or for an empty name. Otherwise it checks the local path the
     * cache service resolves for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Without a menu yet,
     * the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. When the service is absent
     * or on another list, the UI resets to zeros and no_track, blinking stops and the list
     * redraws. Otherwise the bar is enabled and filled from the service.
     */
    private void updatePlayback() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        this.seekBar.setEnabled(true);
        // Duration and position exist only once the track is prepared. Before that the bar stays
        // at 0.
        if (this.audioService.isPrepared()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only while none is shown or it still reads no_track, so a
            // newer now-playing broadcast is not overwritten.
            if (this.trackTitle == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int time = this.audioService.getCurrentPosition();
            if (time != -1) {
                this.seekBar.setProgress(time);
                this.setCurrentTime(TimeFormatter.format(time));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            time = this.audioService.getDuration();
            this.setTotalTime(time != -1 ? TimeFormatter.format(time) : "0:00");
            if (this.audioService.isPlaying()) {
                // Restarts the once-a-second progress chain, which ends by itself when playback
                // stops.
                this.seekBar.postDelayed(this.progressRunnable, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic updates from progressRunnable and broadcasts also fire this, so
                // only user drags seek. A drag seeks the service only when it plays this list.
                if (!fromUser) return;
                if (audioService == null) return;
                if (Audio507657.this.isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                }
                Audio507657.this.setCurrentTime(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Reached only when the service holds this screen's playlist.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.action.SAVE", null, this, Audio507657_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", "Audio507657_playlist.json");
        Audio507657_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Needs the time view. It forces the view visible because the blink may have stopped on an
     * invisible tick.
     */
    private void stopBlink() {
        if (this.blinkController == null) return;
        if (this.timeCurrent == null) return;
        this.blinkController.stop();
        this.timeCurrent.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) return;
        this.playTrack(position);
        Audio507657.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The context menu's group ids select the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and its item ids carry the list position. onContextItemSelected reads both back.
     * The ringtone entry appears only on phones, matching the check in setRingtone.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.showRingtoneOption && this.isPhoneDevice()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.showShareOption) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio507657_activity_title);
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
        // Class names from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettings. With the permission now granted,
        // the stored request resumes. Otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingPosition != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as start
     * intents, previous and next go to the service or to the local cursor, and the shuffle and
     * repeat indicators change and persist the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            // Play hands this screen's list to the service first, so the button plays this list
            // even if the service held another.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Resumes at the playlist's current index, or 0 without a playlist. PLAYER_TYPE 0
            // matches the value used when binding in onStart.
            int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio507657.getEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            // While the service plays this list, it moves the track itself. Otherwise only the
            // local cursor moves, and the list redraws so the highlighted row follows.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the persisted mode, not the playlist
            // field.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a tap while
        // repeating one track switches to repeating all songs.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
            default: {
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case OFF:
        }
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
    }

    /**
     * Group ids pick the action and item ids carry the list position. Groups 1 to 4 and 6 come
     * from onTrackContextMenu. Groups 11 to 19 act on downloads, playback and cache positions for
     * that position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no list position, so it goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Dialog 3 is the progress dialog. Its onPrepareDialog reads trackInfoItem and
                    // starts the fetch, so the field must be set before showDialog.
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.showRingtoneOption) {
                    // Setting a sound needs the write-settings permission first, then storage
                    // permission inside setRingtoneWithPermission.
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettings(1, itemId);
                    return true;
                }
                return true;
            }
            case 2: {
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettings(2, itemId);
                    return true;
                }
                return true;
            }
            case 3: {
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettings(3, itemId);
                    return true;
                }
                return true;
            }
            case 4: {
                if (this.showShareOption) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackText = this.getTrackShareText(audioItem);
                            // An empty track text falls back to "listening to" the app name.
                            String shareText = trackText.length() == 0
                                    ? this.getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.appNameId)})
                                    : trackText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isDownloadable()) return true;
                if (audioItem.type.isLiveStream()) return true;
                // The play PendingIntent and the playlist-load PendingIntent each get a fresh id,
                // so PendingIntents of earlier requests are not reused for them.
                int requestCode = IdGenerator.nextId();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                // The intent the cache service fires after the download plays this index of this
                // playlist. It carries the playlist id, the manager's action prefix and a
                // PendingIntent that reloads the saved playlist.
                Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_MANAGER_PREFIX", Audio507657_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.TITLE", title);
                }
                Intent loadIntent = Audio507657_PlaylistManager.createLoadIntent(this, "Audio507657_playlist.json");
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // When bound, the cache service is called directly. Otherwise a DOWNLOAD intent
                // with AUTOPLAY and the same PendingIntent starts it.
                if (this.cacheService != null) {
                    this.cacheService.downloadAndPlay(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                    this.startService(downloadIntent);
                }
                Audio507657.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isDownloadable()) return true;
                if (audioItem.type.isLiveStream()) return true;
                // Queues a download without playing. Downloads cannot be queued for items that are
                // not downloadable or for live streams.
                if (this.cacheService != null) {
                    this.cacheService.queueDownload(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            case 13: {
                if (this.playlist == null) return true;
                if (this.cacheService == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                this.cacheService.cancelDownload(audioItem.uri);
                return true;
            }
            // Groups 14 and 15 both simply play the item.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio507657.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                // Pause and stop apply only when this list is in the service and the item is its
                // current track. errorCount is reset and autoplay turned off before the action is
                // sent.
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return true;
                if (!this.playlist.isCurrentIndex(itemId)) return true;
                this.audioService.errorCount = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 17: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return true;
                if (!this.playlist.isCurrentIndex(itemId)) return true;
                this.audioService.errorCount = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 18: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                // Resets the saved position to 0. The current track also seeks the service to 0,
                // and the cache entry is reset whenever the cache service is bound. The list
                // redraws only when something was reset.
                boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                int reset = 0;
                if (isCurrentTrack) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUrl(itemId), 0);
                    }
                    reset = 1;
                } else if (this.cacheService != null) {
                    this.cacheService.setPosition(this.playlist.getUrl(itemId), 0);
                    reset = 1;
                }
                if (reset == 0) return true;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return true;
                adapter.notifyDataSetChanged();
                return true;
            }
            case 19: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent otherwise.
                if (this.cacheService != null) {
                    this.cacheService.delete(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the controls and list, restores dialog and menu state from the bundle, reads
     * auto-play from the intent, and then picks the playlist source: wait for a running manager
     * operation, load or expand through the manager, or build straight from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio507657_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps its own id from the layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler. Several methods call getAdapter on it without a
        // null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }
        boolean trackInfoPending = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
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
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFromStart = false;
        // When the manager is already loading or expanding, for example after recreation, no new
        // request is started. The broadcast it sends will deliver the playlist. A fresh start only
        // decides whether the refresh action is needed, since a restored bundle already carries
        // that.
        if (Audio507657_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                boolean expandable;
                this.playlistIsExpandable = expandable = Playlist.isExpandable(this, R.array.Audio507657_track_types, R.array.Audio507657_track_files);
                this.needRefreshAction = expandable;
            }
            // An expansion in progress resumes the refresh animation that recreation dropped.
            if (Audio507657_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            boolean expandable;
            this.playlistIsExpandable = expandable = Playlist.isExpandable(this, R.array.Audio507657_track_types, R.array.Audio507657_track_files);
            if (expandable) {
                this.needRefreshAction = true;
                // While a track-info dialog is showing, or its fetch was pending (trackInfoPending), the load is
                // asked with a max age of 0 instead of 24 hours (86400000 ms).
                long maxAgeMillis = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four track arrays, with
                // the persisted modes and the class name as id, and shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio507657/playlist_948066_456237_507657";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio507657_track_files, R.array.Audio507657_track_titles, R.array.Audio507657_track_descriptions, R.array.Audio507657_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.updateAdapter();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies real ones.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 3 is the indeterminate "getting track info" progress and 2 is the
     * track-info view. Each is built once here, and onPrepareDialog fills or starts it on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the fetch, drops the pending item and removes the
                        // dialog, so no result arrives after the user has left.
                        if (trackInfoTask == null) return;
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        Audio507657.this.removeDialog(3);
                    }
                });
                return progressDialog;
            }
            case 2:
        }
        // The inflated view is kept, because onPrepareDialog looks up its rows on every show.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // The OK button and the cancel listener both clear the flag, so a recreated
                // activity does not reopen the dialog.
                Audio507657.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio507657.this.showingTrackInfo = false;
            }
        }).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. An animation requested before the
        // menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, and the service reference dropped, before the
        // activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // goto_current_track only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by expansion.
                this.saveListIndex();
                this.expandPlaylist();
                Audio507657.getEventName();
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
                String shareText = "";
                // Prefers the service's now-playing text, unless it is no_track, plus the uri of a
                // remote current item. Without a prepared service it uses the playlist's current
                // item through getTrackShareText. Empty text falls back to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getTrackShareText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.appNameId)})
                        : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report false, so the base class still sees them after the mode
            // changes.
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
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) return true;
        if (super.onOptionsItemSelected(menuItem)) return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a later updateAdapter can scroll back to
        // it.
        this.saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional row (heading, divider line and text) is shown only when its text is
        // non-empty. The title falls back to track_has_no_title.
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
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
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the newly set description has been
                        // laid out. Scrolling earlier would clamp against the old height.
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio507657.this.trackInfoScrollY);
                            }
                        });
                    }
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
            return;
        }
        // Dialog 3 starts the fetch chosen by item type: live streams use MetadataFetchTask,
        // assets use AssetTrackInfoTask on an asset file descriptor, and everything else uses
        // StreamTrackInfoTask with the uri. Results come back through showTrackInfo or
        // TrackInfoReadyCallback.
        if (id != 3) return;
        final AudioItem audioItem = this.trackInfoItem;
        if (audioItem == null) {
            // With no item, no track info can be fetched: ToastErrorTask removes the progress
            // dialog and shows unable_to_get_track_info. It is posted instead of run here, so it
            // runs after onPrepareDialog has returned for the dialog being shown.
            if (this.handler != null) {
                this.handler.post(new ToastErrorTask(this));
            }
            return;
        }
        if (audioItem.type.isLiveStream()) {
            // A stream whose last fetch failed skips the network and shows only the title and
            // description, through the empty result.
            if (this.isNotLastBadHtml(audioItem.uri)) {
                this.trackInfoItem = audioItem;
                MetadataFetchTask.ResultCallback streamCallback = new MetadataFetchTask.ResultCallback(){

                    @Override
                    public final void onResult(ItemResult itemResult) {
                        Audio507657.this.showTrackInfo(audioItem, itemResult);
                    }

                    // Codes -1 and -3 remember the uri as bad, so isNotLastBadHtml skips fetching
                    // it again. The task itself then calls onResult with ItemResult.empty().
                    @Override
                    public final void onError(String url, int code) {
                        if (code == -1 || code == -3) {
                            Audio507657.this.lastBadHtml = url;
                        }
                    }
                };
                MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamCallback);
                this.trackInfoTask = metadataFetchTask;
                metadataFetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            this.showTrackInfo(audioItem, ItemResult.empty());
            return;
        }
        this.trackInfoItem = audioItem;
        TrackInfoCallback fileCallback = new TrackInfoReadyCallback(this, audioItem);
        if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(fileCallback);
            this.trackInfoTask = assetTrackInfoTask;
            try {
                String uri = audioItem.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                // Asset paths are relative to the playlist folder. For example, folder "f" and uri
                // "t.mp3" open "f/t.mp3", and a null or empty folder uses the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.trackInfoTask = null;
                this.trackInfoItem = null;
                if (this.handler != null) {
                    this.handler.post(new ToastErrorTask(this));
                }
                return;
            }
        }
        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(fileCallback);
        this.trackInfoTask = streamTrackInfoTask;
        streamTrackInfoTask.execute(new String[]{audioItem.uri});
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the persisted modes. Repeat defaults to the "off" entry for OFF or
        // any unlisted mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
     * Request codes are the menu types set by setRingtoneWithPermission: 3 sets the alarm (4), 2
     * the notification (2) and 1 the ringtone (1). An empty result array means the request was
     * interrupted, and a result other than 0 (PERMISSION_GRANTED) means denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != 0) break;
                this.setRingtone(this.pendingPosition, 4);
                break;
            }
            case 2: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != 0) break;
                this.setRingtone(this.pendingPosition, 2);
                break;
            }
            case 1: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != 0) break;
                this.setRingtone(this.pendingPosition, 1);
            }
        }
        // The pending request is cleared after every result, including codes handled by super.
        this.pendingRingtoneType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists are fixed resources, so only expandable ones are refreshed when the
        // user returns.
        if (!this.playlistIsExpandable) return;
        AdLoader.refresh();
        // Re-runs the manager's last completed step: an expanded list is expanded again, and a
        // saved one is reloaded with the 24-hour max age.
        PlaylistStatus playlistStatus = Audio507657_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylist(86400000L);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change and reset in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view so a rotation restores the same
        // reading position.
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action creates the service if needed without choosing a track.
            Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed.
            this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service once per start. Its connection starts the CacheSyncTask.
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers use LocalBroadcastManager, so only broadcasts sent inside this process reach
        // them. Each is registered once per start and unregistered in onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the last known state even before the service connection arrives.
        this.updatePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding, which writes the file itself.
        if (this.playlistIsExpandable && !Audio507657_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // The sync loop checks isCancelled on each item, so cancelling here stops it reading
            // services that are about to be unbound.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, and resetting both flags lets onStart bind
        // again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again.
        this.trackTitle = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, so only the text colour is applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in
     * onStart.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrolio.SelenaQuintanillaMusicaApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists published by Audio507657_PlaylistManager. LOADED and EXPANDED install the
     * new list with the persisted modes, sync it into the service and refresh the UI. NOT_LOADED
     * starts an expansion. An ERROR with the ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced. The new list is attached to the
                // service when one exists and holds no playlist or the same list. For example, a
                // service playing another screen's list keeps it.
                if (Audio507657.this.audioService == null || Audio507657.this.audioService.getPlaylist() != null && !Audio507657.this.audioService.getPlaylist().isSamePlaylist(Audio507657.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio507657.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio507657.this.getShuffleMode();
                // The manager hands the result over through its static current playlist, not the
                // intent.
                Playlist loadedPlaylist = Audio507657_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio507657.this.playlist = loadedPlaylist;
                    Audio507657.this.playlist.repeatMode = repeatMode;
                    Audio507657.this.playlist.shuffleMode = shuffleMode;
                    Audio507657.this.syncServicePlaylist(Audio507657.this.playlist);
                    Audio507657.this.updateAdapter();
                    Audio507657.this.updateShuffleIcon(Audio507657.this.getShuffleMode());
                    Audio507657.this.updateRepeatIcon(Audio507657.this.getRepeatMode());
                    // A loaded list is saved again after the modes are applied. The expanded path
                    // skips this, since the expand request asked the manager to save.
                    Audio507657.this.savePlaylist();
                    if (attachToService) {
                        Audio507657.this.audioService.setPlaylist(Audio507657.this.playlist);
                        Audio507657.this.audioService.errorCount = 0;
                    }
                    // After the swap the UI is refreshed, and blinking resumes if the service is
                    // paused on this list.
                    Audio507657.this.updatePlayback();
                    if (Audio507657.this.audioService != null && Audio507657.this.isPlayingPlaylist() && Audio507657.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio507657.this.blinkController != null) {
                            Audio507657.this.blinkController.start();
                        }
                    }
                }
                return;
            }
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio507657.this.expandPlaylist();
                return;
            }
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio507657.this.audioService == null || Audio507657.this.audioService.getPlaylist() != null && !Audio507657.this.audioService.getPlaylist().isSamePlaylist(Audio507657.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio507657.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio507657.this.getShuffleMode();
                Playlist expandedPlaylist = Audio507657_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio507657.this.playlist = expandedPlaylist;
                    Audio507657.this.playlist.repeatMode = repeatMode;
                    Audio507657.this.playlist.shuffleMode = shuffleMode;
                    Audio507657.this.syncServicePlaylist(Audio507657.this.playlist);
                    Audio507657.this.updateAdapter();
                    Audio507657.this.updateShuffleIcon(Audio507657.this.getShuffleMode());
                    Audio507657.this.updateRepeatIcon(Audio507657.this.getRepeatMode());
                    if (attachToService) {
                        Audio507657.this.audioService.setPlaylist(Audio507657.this.playlist);
                        Audio507657.this.audioService.errorCount = 0;
                    }
                }
                Audio507657.this.stopRefreshAnimation();
                return;
            }
            // An ERROR with a STATUS extra stops the refresh animation only for ERROR_EXPANDING.
            // valueOf throws if the status is not a PlaylistStatus name. PLAYLIST_SAVED takes no
            // action.
            if (!"com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio507657.this.stopRefreshAnimation();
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
     * Mirrors the service's broadcasts into the controls, and drops every broadcast while the
     * service holds another screen's playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio507657.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.STATE");
                intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text and the pause button, stops
                    // blinking and resets progress to zero.
                    case Preparing: {
                        if (Audio507657.this.audioService != null) {
                            Audio507657.this.setTrackTitle(Audio507657.this.audioService.getNowPlayingText());
                        }
                        Audio507657.this.updatePlayPauseButtons(true);
                        Audio507657.this.stopBlink();
                        if (Audio507657.this.seekBar != null) {
                            Audio507657.this.seekBar.setProgress(0);
                        }
                        Audio507657.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and buttons, and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (Audio507657.this.seekBar == null) {
                            Audio507657.this.seekBar = (SeekBar)Audio507657.this.findViewById(R.id.seekbar);
                        }
                        if (Audio507657.this.seekBar != null) {
                            Audio507657.this.seekBar.setProgress(0);
                        }
                        Audio507657.this.setCurrentTime("0:00");
                        Audio507657.this.updatePlayPauseButtons(false);
                        Audio507657.this.stopBlink();
                        if (Audio507657.this.statusText != null && !Audio507657.this.statusText.equals(Audio507657.this.getString(R.string.no_track))) {
                            Audio507657.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing goes through updatePlayback, which also restarts the
                        // once-a-second progress updates.
                        Audio507657.this.updatePlayback();
                        Audio507657.this.updatePlayPauseButtons(true);
                        Audio507657.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio507657.this.updatePlayPauseButtons(false);
                        if (Audio507657.this.blinkController != null) {
                            Audio507657.this.blinkController.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so each row's play state follows
                // the service.
                RecyclerView.Adapter adapter = Audio507657.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio507657.this.seekBar == null) return;
                // The seek position extra, 0 when missing, drives both the bar and the formatted
                // elapsed time.
                int position = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.SEEK_POSITION", 0);
                Audio507657.this.seekBar.setProgress(position);
                Audio507657.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.melrolio.SelenaQuintanillaMusicaApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and a title is already shown, matching the Stopped handling.
                String nowPlaying = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio507657.this.audioService != null && Audio507657.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio507657.this.statusText != null && !Audio507657.this.statusText.equals(Audio507657.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio507657.this.getString(R.string.no_track);
                }
                Audio507657.this.setTrackTitle(nowPlaying);
                return;
            }
            // ERROR shows the service's message in the title line. TRACK_CHANGED takes no action.
            if (!"com.melrolio.SelenaQuintanillaMusicaApp.broadcast.TRACK_CHANGED".equals(action) && "com.melrolio.SelenaQuintanillaMusicaApp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio507657.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        /**
         * The owning activity, assigned before execute.
         */
        Audio507657 activity;

        /**
         * Returns whether any cache entry changed. With a service, each item's downloaded flag is
         * checked against the file on disk, queued items are re-queued when downloads are allowed,
         * stale PLAYING or STREAMING entries become STOPPED, and the current item takes the
         * service's state. Without a service only the downloaded flags are reconciled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                final AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, currentItem matters only through
                    // isCurrentPlaylist, which is false, so its value does not affect the result.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (this.activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A downloaded flag whose file is gone, or whose cache is unavailable,
                            // is cleared. For example, a deleted file turns the flag off and marks
                            // the result as modified.
                            if (cacheItem.downloaded) {
                                if (!(cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are handed back to the downloader when downloads are
                            // allowed. Items that are not downloadable and live streams are left
                            // queued.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The current item's entry is overwritten from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState playingState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                this.activity.cacheService.setState(uri, playingState);
                                modified = true;
                            } else if (audioService.isPaused()) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.cacheService.contains(uri)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) continue;
                            this.activity.cacheService.setDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                this.activity.cacheService.setDownloaded(uri, true);
                            } else {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        modified = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task changes nothing. Otherwise the list redraws only when an entry was
            // modified.
            if (this.isCancelled()) return;
            if (result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
