/*
 * Reads a remote file's title, artist, album and year with MediaMetadataRetriever on the
 * AsyncTask's background thread. The result, or null on any failure, goes to the callback in
 * onPostExecute on the main thread. tags and release are package-visible static helpers.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's tags from its URL. */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map is the one that accepts a network URL; an empty
            // map sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return tags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure in reading the source becomes a null result, which the callback
            // treats as an unreadable file.
            return null;
        } finally {
            // The retriever is released on every path, after the tags are read or after a failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Errors from release are ignored, since the retriever is discarded either way.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }
}
