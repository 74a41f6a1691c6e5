/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * readStatus and is… helpers can check progress from any context without a service instance. A
 * successful load or expand replaces the static currentPlaylist and notifies AudioService. An
 * expand works on whatever playlist the last load or setCurrentPlaylist left there, so one must
 * come first. A cancel intent is caught in onStartCommand on the main thread, where it flags and
 * cancels the running loader or expander, and the worker checks those flags after its step.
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

public class Audio508371_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD     =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND     =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE       =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL       =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_INTENT =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_INTENT =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_INTENT =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_INTENT =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
     * not match them.
     */
    private static final String FILENAME_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXTRA =
        "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds only the status string, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME =
        "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // One day.
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives the service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it as the reason they report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so a later load or
     * expand on the same instance also ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Created in onCreate; every broadcast in this class assumes it is set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio508371_PlaylistManager() {
        super("Audio508371_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio508371_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return i;
    }

    /**
     * Returns null on a stale, missing, unreadable, failed or cancelled load. A failed load
     * sets ERROR_LOADING; a cancelled one leaves LOADING stored.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                loader.load(this, filename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the default limit of 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE; a timestamp
                    // later than now gives a negative age and is also STALE.
                    long playlistAge = now - loader.timestamp;
                    // A limit of 0 or less skips the age check entirely.
                    if (maxAgeMillis > 0) {
                        if ((playlistAge < 0) || (playlistAge > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // FRESH is stored and AudioService told before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name is parsed with valueOf, which
     * throws IllegalArgumentException if it matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = null;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            statusName = settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Matches the start of every action and broadcast name in this class.
     */
    public static String getActionPrefix() {
        return "com.melrolio.SelenaQuintanillaMusicaApp.Audio508371.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename, or an
     * IOException all end as ERROR_SAVING with an error broadcast. The new loader replaces the
     * loader field, but onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) &&
                (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED_INTENT);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(i);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_INTENT);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or expand is in progress as recorded in preferences; a crashed worker can
     * leave either value stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending expander is cancelled
        // regardless.
        if (status != PlaylistStatus.SAVING) {
            // If we are saving, we let it finish.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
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
                final String filename =
                        intent.getStringExtra(FILENAME_EXTRA);
                // Intents that omit the extra get the one-day limit; createLoadIntent sets 0
                // instead.
                long maxAgeMillis =
                        intent.getLongExtra(
                                MAX_AGE_MILLISECS_EXTRA,
                                MAX_AGE_MILLISECS);
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancelled load only broadcasts an error.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation wins over a result, so a load that finished before the
                        // cancel still reports CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(
                                    PLAYLIST_LOADED_INTENT);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before broadcasting, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            i.putExtra(FILENAME_EXTRA, filename);
                            i.putExtra(PLAYLIST_ID_EXTRA,
                                    playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // STATUS_EXTRA tells receivers why nothing was loaded: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(
                                PLAYLIST_NOT_LOADED_INTENT);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(STATUS_EXTRA, status.name());
                        i.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename skips loading and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static playlist; a missing one falls through to ERROR_EXPANDING
                // with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist newPlaylist = null;
                    String playlistId = playlist.id;
                    // All four extras must name string array resources; a missing extra reads as
                    // 0.
                    int filesId =
                            intent.getIntExtra(FILES_RES_EXTRA,
                                    0);
                    int titlesId =
                            intent.getIntExtra(TITLES_RES_EXTRA,
                                    0);
                    int descsId =
                            intent.getIntExtra(
                                    DESCRIPTIONS_RES_EXTRA, 0);
                    int typesId =
                            intent.getIntExtra(
                                    TRACK_TYPES_RES_EXTRA, 0);
                    String filename =
                            intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, and savePlaylist then ends as ERROR_SAVING
                    // after the expansion has already succeeded.
                    boolean save =
                            ((!"".equals(filename)) &&
                                    intent.getBooleanExtra(
                                            SAVE_AFTER_EXTRA, false));

                    // The flag is checked once before building; a cancel that arrives during the
                    // build is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current playlist's id and folder,
                            // and the lines below copy its description, author, genre and
                            // metadata.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.folder
                            );
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions =
                                        resources.getStringArray(descsId);
                                String[] trackTypes =
                                        resources.getStringArray(typesId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.metadata = playlist.metadata;
                                // The track list comes only from the four resource arrays.
                                newPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes precedence even when newPlaylist was built, and the
                    // static playlist is then left unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is stored and AudioService notified before the broadcast; a
                        // requested save runs afterwards, moving the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(
                                    PLAYLIST_EXPANDED_INTENT);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra(PLAYLIST_ID_EXTRA,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and rejects a null current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread; the cancel intent is still queued by super and ignored in
        // onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.
                equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader state is assigned directly, the same way onDestroy cancels it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop after the flags are set, so onDestroy then finds the work
            // already marked cancelled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
