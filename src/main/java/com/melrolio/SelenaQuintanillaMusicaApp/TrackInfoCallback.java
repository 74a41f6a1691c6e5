package com.melrolio.SelenaQuintanillaMusicaApp;

/** Receives a track's tags on the main thread; info is null when the file cannot be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
