/*
 * Shows the track-info dialog filled only from the AudioItem's title and description, blanking
 * artist, album, year and shoutcast, after removing dialog 3 and clearing pending state.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio507663_TrackInfoFallbackTask implements Runnable {
    final Audio507663 owner;
    final AudioItem item;

    Audio507663_TrackInfoFallbackTask(Audio507663 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio507663.clearPendingState(owner);
        Audio507663.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are assigned first so the refreshed views show the new values before dialog 2
        // appears.
        Audio507663.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
