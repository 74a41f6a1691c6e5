package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * What AudioCacheService knows of one remote track, keyed by its URL: its offline copy and the
 * state in which the screens last showed it.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, STREAMING, PLAYING, PAUSED, STOPPED, DOWNLOADED }

    public CacheState state = CacheState.NONE;
    /** The offline copy's file name in the cache folder, or null with none. */
    public String fileName;
    /** Whether the offline copy is complete and may be played in place of the URL. */
    public boolean downloaded;
    /** Where playback of the track last stopped, in milliseconds. */
    public int position;
}
