/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the inline expand steps, or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which also writes it to a private shared preferences file, so the static
 * readStatus and is* helpers can query progress without a service instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL intent is acted on in onStartCommand on the
 * main thread, which flags the cancelled field and the live loader and expander while the worker
 * may still be busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio507654_PlaylistManager extends IntentService
{
    /**
     * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand; once true, every later LOAD in this service instance reports
     * CANCELLED_LOADING, and every later EXPAND with a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; set after a successful load or expand, or
     * through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander of the latest request, kept so onStartCommand and onDestroy can
     * cancel them from the main thread; each request replaces them and nothing here clears them
     * afterwards.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned in onCreate; all broadcasts go through it, so they are delivered only inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio507654_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio507654_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * without any limit on the playlist's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.action.LOAD",
                null, context, Audio507654_PlaylistManager.class);
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", filename);
        // A value of 0 switches off the age check in loadPlaylist; an intent built without this
        // extra gets the 86400000 ms default read in onHandleIntent instead.
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Creates the playlist loader, loads the playlist, and hands it to the audio service
     * @param filename
     * the file the playlist is loaded from
     * @param maxAgeMillis
     * the maximum age of the playlist, or 0 or less for no limit
     * @return
     * Returns the playlist, or null if the playlist was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when the request started rather
                // than after the file read.
                long loadStarted = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load throws nothing, so the status is set here and the method returns
                // null.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                // A cancelled or failed load returns null. A cancelled one sets no status, so the
                // status stays LOADING.
                if ((!loader.isCancelled()) && !loader.isFailed())
                {
                    // Example: timestamp 1,000 and loadStarted 5,000 give an age of 4,000 ms; with
                    // maxAgeMillis 3,000 the playlist is STALE, with 0 it is accepted. A negative
                    // age, from a timestamp after loadStarted, is only accepted when there is no
                    // limit.
                    long playlistAge = loadStarted - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)))
                    {
                        playlist = loader.getPlaylist(this);
                        // FRESH is set before AudioService is notified; currentPlaylist is set
                        // later, by the LOAD branch of onHandleIntent.
                        setStatus(PlaylistStatus.FRESH);
                        // hand the playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay above the IOException one, since FileNotFoundException is a
                // subclass and would otherwise never reach it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for every outcome except FRESH; the caller tells them apart by the status field.
        return playlist;
    }

    /**
     * Gets the playlist manager's current status, which is tracked in a shared preferences file
     * @param context
     * The context providing access to the shared preferences
     * @return
     * One of the PlaylistStatus values, or PlaylistStatus.UNKNOWN if the status cannot be determined
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager", Context.MODE_PRIVATE);
        // If setStatus has never run, the key is missing and UNKNOWN is returned.
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // setStatus stores status.name(), so the value round-trips; a stored string that is
            // not a constant name makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix of the playlist manager's actions and broadcasts
     * @return the prefix
     */
    public static String getPrefix()
    {
        // Actions and broadcasts start with this prefix, but the extra keys use a shorter one
        // without the Audio507654 part, so it cannot be used to build extra names.
        return "com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets callers provide the playlist that EXPAND and SAVE work on without running a LOAD.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // With no playlist or an empty or null filename nothing is written; an ERROR broadcast
        // carries ERROR_SAVING and the filename when it is not null.
        if ((playlist == null ) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader also replaces the loader field, so a CANCEL or
            // onDestroy now acts on this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try
            {
                loader.save(this, filename);
                // SAVED is set only after save returns without throwing, and before the
                // PLAYLIST_SAVED broadcast, so receivers that call readStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first, then the same value is committed. commit writes
        // synchronously, so a readStatus call made after this returns sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this; every
        // caller here does.
        intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are only added when given, so receivers must handle their
        // absence.
        if (filename != null)
        {
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so a request here never overlaps
     * another one.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default is 24 hours; createLoadIntent always puts 0, which means
                // no limit.
                final long maxAgeMillis = intent.getLongExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request leaves
                    // currentPlaylist unchanged and sends ERROR with CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced here, after AudioService already
                            // received the playlist inside loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The source id is kept for the error broadcasts below, because the expanded
                // playlist may be null.
                String sourceId = playlist.id;
                Playlist expandedPlaylist = null;
                final int trackNamesResId = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null one does not: with
                // SAVE_AFTER_EXPANDING true and no FILENAME extra, savePlaylist runs and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // A CANCEL that came before this request stops it before any resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    if ((playlist != null))
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // A new expander is made for each request, from the source playlist's
                            // id and folder, and stored in the field so CANCEL can reach it while
                            // addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null)
                            {
                                String[] trackNames = resources.getStringArray(trackNamesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The source playlist's location and format settings are copied so
                                // the expanded playlist keeps them.
                                expander.folder = playlist.folder;
                                expander.fileBase = playlist.fileBase;
                                expander.baseUrl = playlist.baseUrl;
                                expander.format = playlist.format;
                                expandedPlaylist = expander.addTracks(trackNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during expansion wins over any result, so currentPlaylist keeps the
                // source playlist.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist goes to AudioService before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one, so a later SAVE writes
                        // it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the PLAYLIST_EXPANDED broadcast and moves the status
                    // from EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when the expander or the resources were not available, or when build
                    // returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again on success, or ERROR_SAVING when currentPlaylist
                // is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.action.CANCEL".equals(action))
            {
                // handling of the CANCEL action is done in onStartCommand()
            }
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must be set before the first onHandleIntent call, since every broadcast uses it;
        // onCreate runs before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the job now running instead of waiting behind it; the CANCEL intent is still queued by
        // super and does nothing in onHandleIntent.
        if ((intent != null) && "com.melrolio.SelenaQuintanillaMusicaApp.Audio507654.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                // The loader is cancelled by setting its state field directly.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf asks the service to stop once the queued work is done.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so an unfinished save is not
        // cancelled; a pending or running load is.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Gets the current playlist
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * This and the next two helpers read the status stored in preferences, not the field, so they
     * work without a service instance; the value is whatever setStatus last wrote.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
