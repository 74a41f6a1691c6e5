/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome with a LocalBroadcastManager broadcast and commits the current
 * PlaylistStatus to private SharedPreferences, so other components can read it through the static
 * loadStatus and isXxx helpers. A load reads a file with Playlist.PlaylistLoader, rejects it as
 * STALE when it is older than the allowed age, and keeps the result in the static loadedPlaylist.
 * An expand needs that playlist, builds a larger one from four string-array resources with
 * Playlist.PlaylistExpander, and can then save it. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the loader or expander currently in use.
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

public class Audio507643_PlaylistManager extends IntentService {

    /**
     * Package-visible and returned by getActionPrefix, so receivers can match every action and
     * broadcast name below, all of which start with it.
     */
    final static String ACTION_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager.";

    // extras use a prefix of their own, without the "Audio507643." part
    private final static String EXTRA_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.";

    /**
     * Names the preferences file that holds the single "STATUS" key, written by setStatus and read
     * by loadStatus.
     */
    private final static String PREFERENCES_NAME = "com.melrolio.SelenaQuintanillaMusicaApp.Audio507643.PlaylistManager";

    private final static String ACTION_LOAD = 
        ACTION_PREFIX + "action.LOAD";

    private final static String ACTION_EXPAND = 
        ACTION_PREFIX + "action.EXPAND";

    private final static String ACTION_SAVE = 
        ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand; when it later reaches onHandleIntent it does nothing.
     */
    private final static String ACTION_CANCEL = 
        ACTION_PREFIX + "action.CANCEL";

    //status broadcasters
    private final static String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private final static String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private final static String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Each error broadcast carries EXTRA_STATUS, plus the filename and playlist id only when they
     * are non-null.
     */
    final static String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";


    private static final String EXTRA_FILENAME = 
            EXTRA_PREFIX + "extra.FILENAME";

    /**
     * A value of 0 or less turns the age check off; when the extra is absent, onHandleIntent uses
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_TITLES_RES_ID = 
        EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";


    /**
     * Sets the maximum age to 0, so a load started from here never ends as STALE.
     */
    static Intent newLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, 
            context, Audio507643_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Committed before any work, so isLoadingOrExpanding reports true while the file is
            // being read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // The default is 1000*60*60*24 = 86,400,000 ms and applies only when the extra is
            // missing.
            final long maxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

            // A null filename is left out of the error broadcast, because broadcastError adds only
            // non-null extras.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Checked after loading, so even a successful result is thrown away and reported as
            // CANCELLED_LOADING once any cancel flag is set. The expander check covers an
            // expansion cancelled earlier in this service instance.
            if (cancelled || 
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (playlist != null) {

                if (playlist != null) {
                    Intent rspIntent;
                    rspIntent = new Intent();
                    rspIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    rspIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so a receiver that calls getLoadedPlaylist
                    // already sees the new playlist.
                    loadedPlaylist = playlist;

                    rspIntent.putExtra(EXTRA_FILENAME,filename);
                    rspIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(rspIntent);
                }


            } else {

                Intent rspIntent;
                rspIntent = new Intent();
                rspIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                rspIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status here is the one loadPlaylist left behind: STALE, NOT_FOUND or
                // ERROR_LOADING.
                rspIntent.putExtra(EXTRA_STATUS, status.name());
                rspIntent.putExtra(EXTRA_FILENAME,filename);
                broadcastManager.sendBroadcast(rspIntent);
            }


        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Works on a local copy, so a setLoadedPlaylist call during the expansion cannot swap
            // the playlist halfway through.
            final Playlist currentPlaylist = loadedPlaylist;

            if (currentPlaylist != null) {

                final String currentPlaylistId = currentPlaylist.id;
                Resources resources;

                // All four extras must hold valid array resource ids. A missing one defaults to 0,
                // and getStringArray throws Resources.NotFoundException for it.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String outFilename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // A null outFilename passes this test. savePlaylist then rejects the null name and
                // ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(outFilename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                        false);

                // A cancel that arrived before the expander was created stops the request here,
                // without reading any resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                } else if (currentPlaylist != null &&
                    (resources = getResources()) != null) {

                    // The expander takes the current playlist's id and folder, and its metadata is
                    // copied across. build() may return null, and playlist is replaced only by a
                    // non-null result.
                    expander = new Playlist.PlaylistExpander(
                            currentPlaylist.id, currentPlaylist.folder);

                    if (expander != null) {

                        final String[] filenames = resources.
                            getStringArray(filesResId);

                        final String[] titles = resources.
                            getStringArray(titlesResId);

                        final String[] descriptions = resources.
                            getStringArray(descriptionsResId);

                        final String[] trackTypes = resources.
                            getStringArray(trackTypesResId);

                        expander.author =
                                currentPlaylist.author;
                        expander.link =
                                currentPlaylist.link;
                        expander.description =
                                currentPlaylist.description;
                        expander.image =
                                currentPlaylist.image;

                        Playlist newPlaylist = expander.addTracks(
                                filenames, 
                                titles, 
                                descriptions,
                                trackTypes).build();

                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                        }
                    }
                }

                //the expansion was cancelled while the playlist was
                //being expanded.
                if ((expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);

                } else {

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before the EXPANDED
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent rspIntent;
                            rspIntent = new Intent();
                            rspIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a later SAVE
                            // action writes the expanded version.
                            loadedPlaylist = playlist;
                            rspIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                    playlist.id);
                            broadcastManager.sendBroadcast(rspIntent);
                        }

                        // The save runs on this same worker thread. The status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING, so SAVED or ERROR follows
                        // the EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, outFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }

            } else {

                // Reached when EXPAND arrives while no playlist is loaded. The error broadcast
                // then carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds. savePlaylist turns a null playlist or
            // filename into ERROR_SAVING.
            savePlaylist(loadedPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }

    }

    /**
     * Runs on the main thread for each startService call, while onHandleIntent may still be busy
     * with an earlier intent on the worker thread. That is why cancellation is flagged here rather
     * than queued. stopSelf leads to onDestroy, and super still queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = 
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)  expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The clock is read before loading, so the age is measured from when the request began. For
     * example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds
     * the limit and the result is STALE with null returned. A timestamp later than now gives a
     * negative age, which is also STALE.
     */
    private Playlist loadPlaylist(final String filename, 
            final long maxAgeMilliSecs) {

        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {

            try {

                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                // A cancelled load returns null with the status still LOADING. onHandleIntent then
                // sees loader.isCancelled() and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) return playlist;

                long playlistAge = now - loader.timestamp;

                if (maxAgeMilliSecs > 0L && 
                    (playlistAge < 0L || playlistAge > maxAgeMilliSecs)) {

                    setStatus(PlaylistStatus.STALE);

                } else {
                    playlist = loader.getPlaylist(this);
                
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * These helpers read the committed preference, not the instance field. They work without a
     * running service, but they report whatever setStatus last wrote, which may come from an
     * earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = 
            contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException
        // if the stored text is not a PlaylistStatus constant name.
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code install the playlist that later EXPAND and SAVE requests act on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio507643_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader and writes it out. On success the status becomes SAVED, a
     * SAVED broadcast goes out, and the method returns. An IOException, a null playlist, or a null
     * or empty filename falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist fromPlaylist, String filename) {

        if (fromPlaylist != null &&
                filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(fromPlaylist);

            if (loader != null) {
                try {
                    if (false) throw new IOException();
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is on disk before the next step or broadcast, and
     * loadStatus in another component sees it in order.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        final SharedPreferences preferences = 
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences == null) return;

        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putString("STATUS", this.status.name());

        editor.commit();
    }

    /**
     * Sends the status field as it stands now, so callers must call setStatus first, as every
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audio507643_PlaylistManager() {
        super("Audio507643_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before onStartCommand and onHandleIntent, so every
        // broadcast path can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader in use while the status is SAVING is left running. A pending or running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance for as long as the process lives, and it is
     * shared with getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
}
