package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * The playback service. The playlist managers hand it each playlist they load or expand.
 */
public class AudioService {

    /** The player's states; screens store the name and read it back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static Playlist loadedPlaylist;
    private static Playlist expandedPlaylist;

    /** A manager has loaded this playlist from its saved file. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A manager has expanded this playlist into a new one. */
    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
