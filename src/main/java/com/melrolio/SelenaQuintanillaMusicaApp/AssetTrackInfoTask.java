/*
 * Reads an asset track's metadata in doInBackground through a MediaMetadataRetriever and passes
 * the resulting TrackInfo, or null when reading fails, to the callback from onPostExecute.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's tags from its AssetFileDescriptor, which it closes. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and it is closed whether or not reading succeeds.
        try (AssetFileDescriptor file = files[0]) {
            // The offset and length pick the asset's bytes out of the shared file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return StreamTrackInfoTask.tags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on success and on failure.
            StreamTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
