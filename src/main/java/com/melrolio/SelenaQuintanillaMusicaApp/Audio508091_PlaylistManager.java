/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches each request: loading
 * goes through a PlaylistLoader, expanding adds string-array resources to the statically held
 * loaded playlist through a PlaylistExpander, and saving uses a loader built from a playlist.
 * Every phase change goes through setStatus, which writes the status to a volatile field and to
 * private SharedPreferences, so the static helpers can query it without a service instance. Cancel
 * intents are handled in onStartCommand on the main thread by flagging the shared cancelled,
 * loader and expander fields that the worker checks.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio508091_PlaylistManager extends IntentService {
    // Actions for Intents that we accept via startService()
    private static final String ACTION_LOAD =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.action.CANCEL";
    // Actions for Intents that we send via broadcastIntent()
    private static final String ACTION_PLAYLIST_LOADED =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.broadcast.ERROR";

    // Parameters for Intents that we accept via startService()
    private static final String EXTRA_FILENAME =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME";
    /**
     * Read only by the load handler; a value of zero or below turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Parameters for Intents that we accept via startService()
    private static final String EXTRA_FILES_RES_ID =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The resource-id extras default to 0 when absent, and that 0 is passed straight to
     * getStringArray.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not empty; see the savePlaylist flag in the expand
     * branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters for Intents that we send via broadcastIntent()
    private static final String EXTRA_PLAYLIST_ID =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file whose PREF_STATUS key mirrors status, so the static getStatus
     * helpers can read the last phase.
     */
    private static final String PREFS_NAME =
            "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save; onStartCommand and onDestroy may set its state to CANCELLED
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, so once a cancel intent arrives every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; a successful load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate; all broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    public Audio508091_PlaylistManager() {
        super("Audio508091_PlaylistManager");
    }

    /**
     * Creates an Intent for this service to perform action Load Playlist with the given
     * filename and no age limit.
     *
     * @see #loadPlaylist
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio508091_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 makes loadPlaylist accept a saved playlist of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Handle action Load Playlist in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null unless the loader finished without cancellation or failure and the data is
        // fresh enough; the status left behind tells the caller why.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the start of loading: a start of 10,000 and a loader
                // timestamp of 4,000 give an age of 6,000, which is accepted when maxAgeMillis is
                // 0 or at least 6,000. A timestamp later than the start gives a negative age,
                // which counts as stale unless the limit is 0 or below.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = startTimeMillis - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        // result stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled loader sets no status here and leaves LOADING in place; the
                    // caller then reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get the NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Handle action Save Playlist in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        boolean result = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader means a later cancel acts on this save loader, but
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    result = true;
                    // SAVED is stored before the broadcast, so receivers that call getStatus see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    // result stays false, so the error path below reports ERROR_SAVING.
                    e.printStackTrace();
                }
            }
        }

        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is already visible to getStatus when this
     * returns on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Store current status in SharedPreferences
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The broadcast carries the current status field, so callers set the status before calling
        // this; filename and playlist id are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys, which
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.melrolio.SelenaQuintanillaMusicaApp.Audio508091.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
     * name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            String name = prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The helpers below read the persisted status rather than a service field, so they work from
     * any ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.LOADING) ||
                        (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled unless a save is in progress, so a save is never
        // interrupted here; the expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The result is reported only if neither the service nor the loader nor the
                    // expander is flagged as cancelled; the expander may still be left over from
                    // an earlier expand, and its state counts here as well.
                    if ((!cancelled) &&
                            ((loader == null) || ((loader != null) && (!loader.isCancelled()))) &&
                            ((expander == null) || ((expander != null) && (!expander.isCancelled())))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast, so receivers that call
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status explains the failure, for example STALE, NOT_FOUND or
                            // ERROR_LOADING, or FRESH if the loader returned no playlist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                String playlistId = null;
                Playlist expanded = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing id extra reaches getStringArray below as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean savePlaylist =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the loaded playlist's id and folder,
                                // copies its metadata, then adds tracks from four parallel
                                // resource arrays.
                                expander =
                                        new Playlist.PlaylistExpander(playlist.id,
                                                playlist.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackType =
                                            resources.getStringArray(trackTypesResId);

                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.genre = playlist.genre;
                                    expander.image = playlist.image;
                                    expanded = expander.addTracks(files, titles, descriptions, trackType)
                                            .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Reports the cancellation here; the status check below stops it from
                        // being reported a second time.
                        broadcastError(null, playlist.id);
                    }


                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation was already reported above.
                    } else if ((expander == null) || ((expander != null) && (!expander.isCancelled()))) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears about the expansion before the broadcast goes out
                            // and before any save.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the loaded one, so a later
                                // ACTION_SAVE writes the expanded version.
                                loadedPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving happens after the EXPANDED broadcast and moves the status on
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            if (savePlaylist)
                                savePlaylist(expanded, filename);
                        } else {
                            // Reached when no expander or resources were available, so nothing was
                            // built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a loaded playlist; without one there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only after its own argument checks pass.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind queued work; super still queues the intent, and onHandleIntent
        // ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stops the service; onDestroy then cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
