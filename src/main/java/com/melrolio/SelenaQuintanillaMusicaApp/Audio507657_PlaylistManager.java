/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * choosing the branch by intent action. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through the static readers, and reports the
 * outcome as a local broadcast. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read, so they need a prior successful load or a call
 * to setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread and flip
 * volatile flags that the worker checks after each step.
 */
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

public class Audio507657_PlaylistManager extends IntentService {
    /**
     * With its trailing dot removed, this also names the shared preferences file used by
     * readStatus and setStatus.
     */
    public static final String ACTION_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.Audio507657.PlaylistManager.";
    public static final String PREF_PLAYLIST_STATUS = "STATUS";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String EXTRA_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Same key string as EXTRA_FILENAME, so a receiver can read either.
     */
    public static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String BROADCAST_PLAYLIST_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String BROADCAST_ERROR_ACTION = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These four fields are written from the main thread by onStartCommand and onDestroy while the
     * worker thread reads them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service while the process
     * lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio507657_PlaylistManager() {
        super(Audio507657_PlaylistManager.class.getSimpleName());
    }

    /**
     * The intent still has to be passed to startService; a null or empty name ends as
     * ERROR_LOADING in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio507657_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Load, even if it's expired.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is too old, is missing or cannot be read. A
     * cancelled load leaves the status as it was, which is LOADING when called from
     * onHandleIntent. A failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled while it
        // runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long currentDateTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);

                if (loader.isCancelled() || loader.isFailed()) {
                    // Don't change status if cancelled.
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: now 1,000,000 and a timestamp of 900,000 give an age of 100,000 ms,
                // well inside the 86,400,000 ms default.
                long playlistAgeMilliSecs = currentDateTimeMillis - loader.timestamp;

                // A max age of zero or less skips the check; a negative age, meaning a timestamp
                // later than now, is treated as stale.
                if (maxAgeInMillis > 0L &&
                        (playlistAgeMilliSecs < 0L || playlistAgeMilliSecs > maxAgeInMillis)) {
                    // Playlist too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success the status goes SAVING then SAVED and a saved broadcast follows; on any failure
     * it is ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so setStatus has to come first.
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves this loader alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                    return;
                }

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Carries the current status name, so every caller sets the status before calling; file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Works from any ContextWrapper, such as an activity, and returns UNKNOWN when no status was
     * ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The file name must match the one in setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            // A stored string that is not an enum constant name would make valueOf throw
            // IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * commit writes synchronously, so a readStatus right after this returns the new value; the
     * worker thread waits for the disk write.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs =
                getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_STATUS, playlistStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * These predicates see only the last persisted status, so a value written before the process
     * ended stays visible until overwritten.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that the expand and save actions operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not touched; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancel it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            String action = intent.getAction();

            // LOADING is written before validation, so even a bad name passes through LOADING to
            // ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 86,400,000 ms, one day, is rejected as
                // stale; createLoadIntent passes 0 to disable this.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);

                    // Any cancellation overrides the load result, including an expander left
                    // cancelled by an earlier expand in this same instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver calling getCurrentPlaylist sees
                            // the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist with tracks from four string-array resources, then
                // optionally saves it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId;
                Playlist expandedPlaylist = null;
                String fileName;
                int filesResourceId;
                int titlesResourceId;
                int descriptionsResourceId;
                int trackTypesResourceId;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // The caller must supply all four array ids; a missing extra reads as 0, which
                    // is not a valid resource id.
                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name also passes this test, so saving can be requested and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // This flag is checked only before expansion starts; a cancel arriving later
                    // is seen through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResourceId);
                                String titles[] = resources.getStringArray(titlesResourceId);
                                String descriptions[] = resources.getStringArray(descriptionsResourceId);
                                String trackTypes[] = resources.getStringArray(trackTypesResourceId);

                                // Copy details from current playlist.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Catches a cancel that arrived during addTracks or build; the expanded result is
                // then discarded.
                if (expander != null && expander.isCancelled()) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }

                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a running load
        // or expand instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Stays true for the rest of this instance, so later load or expand intents handled by
            // it report cancellation.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping triggers onDestroy, which repeats the cancellation for any pending or
            // running loader and expander.
            stopSelf();
        }

        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
