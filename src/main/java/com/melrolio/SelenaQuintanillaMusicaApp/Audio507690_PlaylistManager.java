/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the shared playlist with tracks from four string-array
 * resources, and SAVE writes the shared playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static getStatus, isLoading,
 * isExpanding and isSaving checks can read it from any ContextWrapper. Results go out as local
 * broadcasts, and a successful load or expand stores its playlist in the static sharedPlaylist
 * before broadcasting. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander to stop.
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
 * Intents are handled one at a time in arrival order, so a SAVE queued after a LOAD sees
 * sharedPlaylist as that LOAD left it.
 */
public class Audio507690_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.action.SAVE";

    /**
     * LOADED carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, EXPANDED only EXTRA_PLAYLIST_ID, SAVED
     * only EXTRA_FILENAME, and NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME; ERROR always
     * carries EXTRA_STATUS plus whichever of filename and playlist id is known.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "Audio507690.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.FILENAME";
    /**
     * A long; 0 or a negative value turns off the age check, and a missing extra means one day,
     * 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.STATUS";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; with a null filename it is still read, and
     * the save then fails with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrolio.SelenaQuintanillaMusicaApp." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Default is one day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives one service instance; EXPAND and SAVE work on it, and a successful
     * LOAD or EXPAND replaces it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The objects doing the current expand or load, kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value setStatus persists; broadcastError reports this field, so the status must
     * be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio507690_PlaylistManager() {
        super("Audio507690_PlaylistManager");
    }

    /**
     * Returns an Intent with the extras filled out for loading a playlist regardless of its age.
     *
     * @param context           The Context.
     * @param filename          The file name.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio507690_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its staleness check, so a saved file is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the deserialized playlist, or null when the file is missing, cannot be read, is
     * stale or the load is cancelled; in each null case except a cancel it has already set the
     * status that explains why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            // Open the playlist filename in this context, deserialize it, and return the result.
            PlaylistStatus newStatus;

            try {
                // Taken before loading, so the age below is measured from when the request
                // started, not from when reading finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // Age of the saved data: how far before startTime the loader's timestamp lies.
                long milliseconds = startTime - loader.timestamp;

                // A negative age, meaning a timestamp in the future, also counts as stale.
                // Example: with the default limit of 86,400,000 and a file stamped 90,000,000 ms
                // before startTime, the age exceeds the limit and STALE is returned.
                if (maxAgeMillisecs > 0 && (milliseconds < 0 || milliseconds > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnf) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus in any service instance, or UNKNOWN if none was
     * written; valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                "com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager", MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains("STATUS")) {
            String statusStr = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager.";
    }

    /**
     * Lets callers set the playlist that EXPAND or SAVE will use without running a LOAD.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing or writing throws
     * IOException, the status ends as ERROR_SAVING and an error broadcast carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus newStatus;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; keeping it in the field lets
            // onDestroy see it, and onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Send a broadcast to all receivers waiting for this.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here keeps the success path from falling through to the error
                    // reporting below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        newStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(newStatus);
        broadcastError(filename, null);
    }

    /**
     * Persists the status under the key STATUS in the same preferences file getStatus reads;
     * commit blocks until the write is done, and callers run on the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPref = getSharedPreferences(
                "com.melrolio.SelenaQuintanillaMusicaApp.Audio507690.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status field as the reason; filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading, and isSaving counts it too, so during an expand both checks
     * return true.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast sent from the worker thread has a
        // manager; these broadcasts stay within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled on destroy, but not while the status is SAVING, so a
        // save in progress keeps its loader.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop expanding immediately.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Each outcome sends exactly one broadcast: ERROR for a cancel or an empty filename,
            // LOADED with the playlist, or NOT_LOADED otherwise.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                long milliseconds = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, milliseconds);

                    // The loading or the expanding could have been cancelled; report that as an error.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // Send a broadcast to all receivers waiting for this.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver calling
                            // getSharedPlaylist gets this playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send a broadcast to all receivers waiting for this.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader reported a cancel.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist prevPlaylist = sharedPlaylist, newPlaylist = null;

                if (prevPlaylist != null) {
                    String playlistId = prevPlaylist.id;
                    // All four resource-ID extras default to 0, which is not a valid resource ID,
                    // so each must name a real string-array resource.
                    int fileNameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" forces no save, while a null filename still reads the
                    // flag, and a true flag then passes null to savePlaylist, which ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylist.id);
                        return;
                    } else if (prevPlaylist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // Create an expander with all the fields of the previous playlist except its
                            // tracks, which come from the resource arrays.
                            expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.folder);

                            if (expander != null) {
                                String[] fileNameArray = r.getStringArray(fileNameResId);
                                String[] trackTitlesArray = r.getStringArray(trackTitlesResId);
                                String[] descriptionsArray = r.getStringArray(descriptionsResId);
                                String[] trackTypesArray = r.getStringArray(trackTypesResId);
                                expander.author = prevPlaylist.author;
                                expander.genre = prevPlaylist.genre;
                                expander.album = prevPlaylist.album;
                                expander.image = prevPlaylist.image;
                                Playlist.PlaylistExpander propertiesFilledExpander =
                                        expander.addTracks(fileNameArray, trackTitlesArray, descriptionsArray,
                                                trackTypesArray);
                                newPlaylist = propertiesFilledExpander.build();
                            }
                        }
                    }

                    // A cancelled expansion is reported as an error instead of sending the new playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) { // means expanding was done
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the new playlist before sharedPlaylist is replaced and
                        // the broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Send a broadcast to all receivers waiting for this.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in this same call after the EXPANDED broadcast, so the
                        // status goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds now; if nothing was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued, so a CANCEL can reach a
     * load or expand already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Stop loading immediately.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // Stop expanding immediately.
                    expander.cancel();
                }

                // super.onStartCommand below still hands the CANCEL intent to the IntentService
                // queue, where onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
