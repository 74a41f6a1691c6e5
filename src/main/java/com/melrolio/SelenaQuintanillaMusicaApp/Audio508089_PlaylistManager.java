package com.melrolio.SelenaQuintanillaMusicaApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that is used to load, expand and save playlists.
 */
public class Audio508089_PlaylistManager extends IntentService {

    /**
     * The package prefix for playlist management tasks that this service is handling.
     */
    private static final String PACKAGE_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager."; //$NON-NLS-0$

    /**
     * The action constant for loading a playlist.
     */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD"; //$NON-NLS-0$

    /**
     * The action constant for expanding a playlist.
     */
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND"; //$NON-NLS-0$

    /**
     * The action constant for saving a playlist.
     */
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE"; //$NON-NLS-0$

    /**
     * The action constant for cancelling a playlist operation.
     */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL"; //$NON-NLS-0$

    /**
     * The string constant for the name of the extra that is used to specify the filename of the
     * playlist to be loaded, expanded or saved.
     */
    private static final String EXTRA_FILENAME = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME"; //$NON-NLS-0$

    /**
     * The string constant for the name of the extra that is used to specify the resource ID of the
     * string array containing the individual file paths in a raw playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-0$

    /**
     * The string constant for the name of the extra that is used to specify the resource ID of the
     * string array containing the titles of individual songs in a raw playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-0$

    /**
     * The string constant for the name of the extra that is used to specify the resource ID of the
     * string array containing the descriptions of individual songs or programs in a raw playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-0$

    /**
     * The string constant for the name of the extra that is used to specify the resource ID of the
     * string array containing the track types (mediatypes) of files in a raw playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-0$

    /**
     * The string constant for the name of the extra that is used to specify the maximum age of a
     * loaded playlist, expressed in milliseconds. If the saved playlist is older than this, it is
     * rejected and not loaded. The default is 24 hours expressed in milliseconds (86,400,000).
     * If set to 0, any age playlist is accepted.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-0$

    /**
     * The constant for the name of the extra that is used to pass along the playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-0$

    /**
     * The string constant for the name of the extra that is used to specify that a playlist should
     * be saved immediately after an expand operation has completed.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-0$

    /**
     * The constant for the name of the extra that is used to specify the playlist status value.
     */
    private static final String EXTRA_STATUS = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS"; //$NON-NLS-0$

    /**
     * The broadcast action constant for a successful playlist load operation.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX +
            "broadcast.PLAYLIST_LOADED"; //$NON-NLS-0$

    /**
     * The broadcast action constant for an unsuccessful playlist load operation.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-0$

    /**
     * The broadcast action constant for a successful playlist expand operation.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX +
            "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-0$

    /**
     * The broadcast action constant for a successful playlist save operation.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX +
            "broadcast.PLAYLIST_SAVED"; //$NON-NLS-0$

    /**
     * The broadcast action constant for playlist errors.
     */
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR"; //$NON-NLS-0$

    /**
     * The current playlist. Loading and expanding a playlist each create a new instance of this
     * object, which should be the only active playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Object for loading or saving the current playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Object for expanding a loaded playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * {@link LocalBroadcastManager} to handle local intent-based communications.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag that indicates that the current operation (load or expand) was cancelled before it could
     * finish.
     */
    private volatile boolean cancelled;

    /**
     * Constructor.
     */
    public Audio508089_PlaylistManager() {
        // IntentService uses this name for its worker thread, and every onHandleIntent call runs
        // on that thread, one request at a time.
        super("Audio508089_PlaylistManager"); //$NON-NLS-0$
    }

    /**
     * Static method that can be used to create an intent to load a playlist.
     *
     * @param context  {@link Context} to use to create the intent.
     * @param filename Filename of the playlist file to load.
     * @return {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Load intents built here pass a max age of 0, so a saved playlist of any age is accepted.
        // Without this extra, onHandleIntent would fall back to 24 hours.
        Intent intent = new Intent(Audio508089_PlaylistManager.ACTION_LOAD, null,
                context, Audio508089_PlaylistManager.class);
        intent.putExtra(Audio508089_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio508089_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a saved playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing or unreadable, or when the loader reports
        // cancelled or error. Those two loader flags set ERROR_LOADING, and onHandleIntent then
        // reports a cancel as CANCELLED_LOADING.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }

        try {
            // The clock is read before the file is read, so time spent loading does not count
            // toward the playlist's age.
            long nowTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms before nowTime,
            // age exceeds the limit and the playlist is STALE. A negative age, meaning a saved
            // date after now, is stale too. A max age of 0 or less skips the check.
            long age = nowTime - this.loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for a cancel and before it
            // stores the playlist in currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This catch has to stay ahead of the IOException one because FileNotFoundException
            // extends it. A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the current status of the playlist manager from {@link SharedPreferences}.
     *
     * @return {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the value persisted by setStatus, so callers need no service instance. The
        // preferences name and the "STATUS" key must match setStatus. The stored value is an enum
        // name, so renaming a PlaylistStatus constant makes valueOf throw IllegalArgumentException
        // for a value stored under the old name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the package prefix for the PlaylistManager actions and local broadcasts.
     *
     * @return {@link String}
     */
    public static String getPackagePrefix() {
        return Audio508089_PlaylistManager.PACKAGE_PREFIX;
    }

    /**
     * Sets the current playlist. This can be used to update changes made to the playlist by the
     * user during playback.
     *
     * @param playlist {@link Playlist} to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio508089_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to use to save the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename ends as ERROR_SAVING, with an error
        // broadcast that carries no playlist ID.
        if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-0$
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing so that onDestroy leaves the loader alone instead of
        // cancelling a save in progress.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Audio508089_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio508089_PlaylistManager.EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the playlist manager and saves it in the {@link SharedPreferences}.
     *
     * @param status {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status to report it.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.melrolio.SelenaQuintanillaMusicaApp.Audio508089.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value. The static isExpanding-style checks depend on that.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist operation error with an optional filename, playlist ID, etc.
     *
     * @param filename   Optional filename for the playlist being loaded, expanded or saved, or null
     *                   if an error occurred before one could be assigned.
     * @param playlistId Optional playlist ID (name) for the playlist that was attempted to be
     *                   loaded, expanded or saved, or null if an error occurred before one could be
     *                   assigned.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio508089_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers must compare against PlaylistStatus
        // names.
        intent.putExtra(Audio508089_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio508089_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio508089_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return Audio508089_PlaylistManager.currentPlaylist;
    }

    /**
     * Checks to see if a playlist is being expanded.
     *
     * @return true if the playlist is being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio508089_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks to see if a playlist is being loaded or expanded.
     *
     * @return true if the playlist is being loaded or expanded, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio508089_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks to see if a playlist is being saved or expanded.
     *
     * @return true if the playlist is being saved or expanded, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio508089_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Pending or running loads and expansions are cancelled when the service is destroyed, but
        // a load object used for saving is not.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Playlist playlist = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation so that isLoadingOrExpanding reports true
            // while the load runs.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86,400,000 ms is 24 h (24 × 60 × 60 × 1000). It applies only when the intent has no
            // max-age extra.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) { //$NON-NLS-0$
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            playlist = this.loadPlaylist(filename, maxAgeMillis);

            // If the operation was cancelled, report it as an error.
            if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                // A cancel takes precedence over the load result, so even a fully loaded playlist
                // is dropped and not stored. A cancelled expander left from an earlier expand
                // request also ends this load as cancelled.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // Broadcast the success or failure of the load.
            if (playlist != null) {
                if (playlist != null) {
                    Intent completeIntent = new Intent();
                    completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces currentPlaylist, which later EXPAND and SAVE
                    // requests work on.
                    currentPlaylist = playlist;
                    completeIntent.putExtra(EXTRA_FILENAME, filename);
                    completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    Audio508089_PlaylistManager.this.broadcastManager.sendBroadcast(completeIntent);
                }
            } else {
                Intent completeIntent = new Intent();
                completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                completeIntent.putExtra(EXTRA_STATUS, this.status.name());
                completeIntent.putExtra(EXTRA_FILENAME, filename);
                Audio508089_PlaylistManager.this.broadcastManager.sendBroadcast(completeIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever the last load, expand or setCurrentPlaylist call left
            // here. With nothing there, it fails at once.
            Playlist rawPlaylist = currentPlaylist;
            if (rawPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // The raw playlist's ID is kept so that error broadcasts sent after the expander runs
            // still name the playlist being expanded.
            final String plainId = rawPlaylist.id;
            // All four resource IDs are required. A missing extra leaves 0, and getStringArray
            // throws Resources.NotFoundException for that.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this check, and the later save then ends as ERROR_SAVING. An
            // empty filename turns saving off.
            if (!"".equals(saveFilename) && //$NON-NLS-0$
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            // If the operation was cancelled, report it and leave the playlist unexpanded.
            if (this.cancelled) {
                // A cancel that arrived before this point skips the expander and leaves the raw
                // playlist as currentPlaylist.
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, rawPlaylist.id);
                return;
            } else if (rawPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(rawPlaylist.id,
                            rawPlaylist.link);
                    if (this.expander != null) {
                        String files[] = resources.getStringArray(filesResourceId);
                        String titles[] = resources.getStringArray(titlesResourceId);
                        String descriptions[] = resources.getStringArray(descriptionsResourceId);
                        String trackTypes[] = resources.getStringArray(trackTypesResourceId);
                        this.expander.audioPassword = rawPlaylist.audioPassword;
                        this.expander.audioUsername = rawPlaylist.audioUsername;
                        this.expander.folder = rawPlaylist.folder;
                        this.expander.description = rawPlaylist.description;
                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // If the expander was cancelled, report it as an error.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                // This is checked after expand() returns, so a cancel from onStartCommand during
                // expansion discards even a fully built playlist.
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, plainId);
                return;
            }

            // Broadcast the success or failure of the expansion.
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent completeIntent = new Intent();
                    completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    Audio508089_PlaylistManager.this.broadcastManager.sendBroadcast(completeIntent);
                }
                if (saveAfterExpanding) {
                    // The save replaces the persisted EXPANDED status with SAVED or ERROR_SAVING.
                    this.savePlaylist(playlist, saveFilename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, plainId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // This saves whatever currentPlaylist holds when the intent is handled. A null
            // playlist or a missing filename ends as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist savedPlaylist = currentPlaylist;
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(savedPlaylist, saveFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing - just let onStartCommand get it.
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as an intent arrives, while onHandleIntent would
        // only see a cancel after the current job ends. That is why cancellation happens here, and
        // why the fields it touches are volatile: the worker thread must see them.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() without a start ID stops the service regardless of other queued
                // requests.
                this.stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService, which queues it; onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
