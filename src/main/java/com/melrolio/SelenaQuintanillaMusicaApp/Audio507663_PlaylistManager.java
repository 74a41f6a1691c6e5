/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the current one plus
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus through setStatus, which persists it to shared preferences so
 * the static status helpers can read it from any component, and error broadcasts carry that
 * status. Results go out as local broadcasts, and a loaded or expanded playlist is kept in a
 * static field shared with callers. CANCEL is acted on in onStartCommand on the main thread, which
 * flags the running loader or expander while the worker is busy.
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

public class Audio507663_PlaylistManager extends IntentService {
	/**
	 * The volatile fields are written by the worker thread and read by onStartCommand and
	 * onDestroy on the main thread; status mirrors the last value persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance; it is replaced only after a
	 * successful load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio507663_PlaylistManager() {
		super("Audio507663_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.LOAD",
				null, context, Audio507663_PlaylistManager.class);
		intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale or not found; the status set here, or
	 * LOADING left in place on cancel, tells which. The time is taken before load so age is
	 * measured from the start of the request. Example: maxAgeMillis 86400000 and a timestamp
	 * 90000000 ms before now gives age 90000000, so the status becomes STALE and null is returned;
	 * a timestamp later than now also counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A load that is both failed and cancelled still records ERROR_LOADING here;
				// onHandleIntent then replaces it with CANCELLED_LOADING.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				long age = now - loader.timestamp;
				// a non-positive maximum age accepts a playlist of any age
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fileNotFoundException) {	
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works without a running service, and gives
	 * UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException. Mode 0 is MODE_PRIVATE.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = (PlaylistStatus.valueOf
								(sharedPreferences.getString
										("STATUS", (PlaylistStatus.UNKNOWN)
												.name())));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING. On success the
	 * status goes SAVING then SAVED and PLAYLIST_SAVED carries the file name; an IOException from
	 * save becomes ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,
			String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Persists synchronously with commit, so getStatus called right after sees the new value.
	 * Callers set the status before broadcastError because that method copies the current status
	 * into the intent.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences
				("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * File name and playlist ID are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the other status checks below, this decides from the persisted status, which keeps its
	 * last value after the service ends.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path needs it and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING; a pending
		// or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is recorded before the extras are checked, so even a bad request passes
				// through it. A missing max-age extra defaults to 86400000 ms, which is 24 hours.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent
						.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent
						.getLongExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over the load result: any of the three flags turns the
					// outcome into CANCELLED_LOADING with an error broadcast, even when a playlist
					// came back.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent
									.addCategory("android.intent.category.DEFAULT");
							// The static playlist is replaced only on a successful load.
							currentPlaylist = playlist;
							loadedIntent
									.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME",
											fileName);
							loadedIntent
									.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent
									.addCategory("android.intent.category.DEFAULT");
							// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING after a cancelled load.
							notLoadedIntent
									.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.STATUS",
											status.name());
							notLoadedIntent
									.putExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME",
											fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must come
				// first; without one the job ends with ERROR_EXPANDING and an error broadcast
				// carrying no IDs.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = sourcePlaylist.id;
					Playlist playlist = null;
					int filesResId = intent.getIntExtra(
							"com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra(
									"com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String fileName = intent
							.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, so a save request with no name reaches
					// savePlaylist and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& (intent.getBooleanExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					// A CANCEL received before this point ends the job without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
								if (resources != null) {
									expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
									if (expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										Playlist.PlaylistExpander playlistExpander = expander;
										playlistExpander.description = sourcePlaylist.description;
										playlistExpander.image = sourcePlaylist.image;
										playlistExpander.author = sourcePlaylist.author;
										playlistExpander.copyright = sourcePlaylist.copyright;
										playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
									}
								}
					}
					// A cancel during the build takes priority over a built playlist; a null
					// result, including when resources are null, is reported as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, and it runs before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent
								.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						expandedIntent
								.putExtra(
										"com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves currentPlaylist; if nothing was loaded or expanded it is null and
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, (intent
						.getStringExtra("com.melrolio.SelenaQuintanillaMusicaApp.PlaylistManager.extra.FILENAME")));
			} else if ("com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
		// reach a job the worker is still running. The intent still goes to super and is later
		// ignored by onHandleIntent; stopSelf ends the service, which leads to onDestroy.
		if (intent != null
				&& "com.melrolio.SelenaQuintanillaMusicaApp.Audio507663.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
