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
 * This service loads, expands and saves playlists in the background. It uses
 * local broadcasts to report results and errors, and persists its current status
 * in its SharedPreferences.
 */
public class Audio507638_PlaylistManager extends IntentService {
	
	/**
	 * Used both as the SharedPreferences file name and as the base of the action and broadcast
	 * names. Renaming it orphans the stored status.
	 */
	private static final String PREFS = "com.melrolio.SelenaQuintanillaMusicaApp.Audio507638.PlaylistManager";
	private static final String PREFIX = PREFS + ".";
	/**
	 * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
	 * these constants rather than build keys from getPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Available actions for the service to perform.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast messages the service makes
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";	

	/**
	 * Keys for extras included with Intents
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Mirrored into SharedPreferences by setStatus. broadcastError and the not-loaded broadcast
	 * read this field, so set it before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance and outlives the service for as long as the
	 * process lives.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio507638_PlaylistManager() {
        super("Audio507638_PlaylistManager");
    }
    
    /**
     * Gets the prefix used for the service's actions and broadcasts.
     * 
     * @return The action and broadcast prefix
     */
    public static String getPrefix() {
    	return PREFIX;
    }
    
    /**
     * Gets the current status of the service from a ContextWrapper (typically
     * an Activity or Service) by reading it out of the SharedPreferences the
     * service uses to persist its status.
     * 
     * @param context An Activity or Service being used as a ContextWrapper
     * @return The current status of the service as a PlaylistStatus enum value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// Stored values must be PlaylistStatus constant names. valueOf throws on any other
				// string, so renaming a constant breaks reading a persisted status.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    /**
     * Checks if the service is currently expanding a playlist, based on the status
     * stored in the SharedPreferences the service uses to persist its status.
     * 
     * @param context An Activity or Service being used as a ContextWrapper
     * @return True if the service is currently expanding a playlist, false if not
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if the service is currently loading or expanding a playlist, based on the status
     * stored in the SharedPreferences the service uses to persist its status.
     * 
     * @param context An Activity or Service being used as a ContextWrapper
     * @return True if the service is currently loading or expanding a playlist, false if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Checks if the service is currently saving or expanding a playlist, based on the status
     * stored in the SharedPreferences the service uses to persist its status.
     * 
     * @param context An Activity or Service being used as a ContextWrapper
     * @return True if the service is currently saving or expanding a playlist, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Gets the ACTION_LOAD intent for the service.
     * 
     * @param context The Context the Intent will be sent from
     * @param filename The name of the local file we want the service to load from
     * @return An Intent to load the file with the service
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio507638_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Zero disables the freshness check. An intent without this extra gets the 24-hour default
    	// in onHandleIntent.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Gets the playlist that is currently loaded into memory.
     * 
     * @return The loaded playlist, if any
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Sets the playlist that is currently loaded into memory.
     * 
     * @param playlist The playlist to load
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Loads the playlist stored in a local internal storage file.
     * 
     * @param filename The playlist local filename to load
     * @param maxAgeMillis The maximum age in milliseconds of a file to consider 
     * it 'fresh'. Zero or a negative number ignores freshness. 
     * @return The loaded playlist or null if the load could not be completed 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Taken before loading, so time spent reading the file does not count toward its
    			// age.
    			long currentTimeMillis = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    			// A cancelled or failed load returns null. Only a failed one changes the status.
    			if (!loader.isCancelled() && !loader.isFailed()) {
	    			long ageMillis = currentTimeMillis - loader.timestamp;
	    			// A timestamp in the future counts as stale. With maxAgeMillis 86,400,000, a
	    			// file written 90,000,000 ms ago is STALE and no playlist is returned.
	    			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else {
			    		playlist = loader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
	    			}
    			}
    		}
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Saves a playlist to a local internal storage file.
     * 
     * @param playlist The playlist to save
     * @param filename The local filename the file should be saved with.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	// A null playlist or a null or empty filename counts as a failure. It produces
    	// ERROR_SAVING and an error broadcast that carries the filename, which may be null.
    	if (playlist != null && filename != null && !filename.equals("")) {
    		// SAVING must be set before the loader is replaced, because onDestroy skips cancelling
    		// the loader while the status is SAVING.
    		setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
	    			loader.save(this, filename);
	    			success = true;
		        	setStatus(PlaylistStatus.SAVED);
		        	Intent intent = new Intent();
		        	intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        	intent.addCategory(Intent.CATEGORY_DEFAULT);
		        	intent.putExtra(EXTRA_FILENAME, filename);
		        	broadcastManager.sendBroadcast(intent);
	    		}
	    		catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
    	}
    	if (!success) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }
    
    /**
     * Saves the service's current state to its SharedPreferences.
     * 
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so getStatus in other components sees the new value
				// once this returns.
				prefsEditor.commit();
			}
		}    	
    }
    
    /**
     * Broadcasts a BROADCAST_ERROR intent, designed to inform the recipient of the current 
     * status and filename or playlist ID associated with the error.
     * 
     * @param filename A filename associated with the error
     * @param playlistId A playlist ID associated with the error
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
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
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish. Only loads and expansions are cancelled when the
    	// service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isPending() || loader.isRunning()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    	        // Never reset, so every later intent handled by this instance sees it as
    	        // cancelled.
    	        cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    	    	if (expander != null) {
    	    		expander.cancel();
    	    	}
    			// With no start id, the service stops even if more intents are queued.
    			stopSelf();
    		}
    	}
    	// The cancel intent is still queued to onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms and applies only when the
                // extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename != null && !filename.equals("")) {
                	playlist = loadPlaylist(filename, maxAgeMillis);
	                // A cancel from any source (the flag, the loader or the expander) ends in
	                // CANCELLED_LOADING.
	                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	                	if (playlist != null) {
	                		if (playlist != null) {
	                        	Intent loadedIntent = new Intent();
	                        	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    		// Assigned before the broadcast so that receivers calling
	                    		// getLoadedPlaylist get this playlist.
	                    		loadedPlaylist = playlist;
	                        	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                        	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        	broadcastManager.sendBroadcast(loadedIntent);
	                		}
	                		// Only a loaded playlist returns here. A null result falls through to
	                		// PLAYLIST_NOT_LOADED, carrying STALE, NOT_FOUND, ERROR_LOADING or
	                		// LOADING as the status.
	                		return;
	                	}
	                }
                	else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);	                	
	                	return;
                	}
                }
                else {
                	// A missing or empty filename is reported as a load error without touching the
                	// file system.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
            	Intent notLoadedIntent = new Intent();
            	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else if (ACTION_EXPAND.equals(action)) {
    	    	setStatus(PlaylistStatus.EXPANDING);
    	    	Playlist playlist = loadedPlaylist; // we do this to avoid asynchronous changes in the value
            	if (playlist != null) {
    		        final String originalPlaylistId = playlist.id;
            		Playlist expandedPlaylist = null;
	            	// Zero is the default for every id. getStringArray throws
	            	// Resources.NotFoundException for an id that does not exist, so all four ids
	            	// must be supplied.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this check. If the flag is set, savePlaylist then
	                // reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
	                }
	            	else if (playlist != null) {
		    			Resources res = getResources();
		    			if (res != null) {
		    				// The expanded playlist keeps the original id and name, and the
		    				// metadata below is copied onto it.
		    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		    				if (expander != null) {
			            		String[] files = res.getStringArray(filesResId);
			            		String[] titles = res.getStringArray(titlesResId);
			            		String[] descriptions = res.getStringArray(descriptionsResId);
			            		String[] trackTypes = res.getStringArray(trackTypesResId);
			            		expander.author = playlist.author;
			            		expander.copyright = playlist.copyright;
			            		expander.description = playlist.description;
			            		expander.image = playlist.image;
			                	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
	            	}
	            	// A cancel that arrives during build is detected here and overrides any result
	            	// that was built.
	            	if (expander != null) {
			            if (expander.isCancelled()) {
		                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                	broadcastError(null, originalPlaylistId);
		            		return;
			                }
	            	}
	                if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	if (expandedPlaylist != null) {
	                    	Intent expandedIntent = new Intent();
	                    	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Replaced before the broadcast so that receivers see the expanded
	                		// playlist.
	                		loadedPlaylist = expandedPlaylist;
	                    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                    	broadcastManager.sendBroadcast(expandedIntent);	                		
	                	}
	                    // Runs after the expanded broadcast. The status then moves from EXPANDED
	                    // to SAVING and on to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                    	savePlaylist(expandedPlaylist, filename);
	                    }
	                }
	                else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, originalPlaylistId);
	                }
            	}
            	else {
                	// Expanding needs a loaded playlist. Without one, the error carries neither a
                	// filename nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
    	        // A null loadedPlaylist or a missing filename results in ERROR_SAVING.
    	        setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
}
