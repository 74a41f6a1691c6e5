/*
 * Closes dialog 3, clears the owner's loading state and updates its track panel, then shows dialog
 * 2. The track fields hold only the item's title and description; artist, album, year and
 * shoutcast are blank.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508371_TrackInfoFallbackTask implements Runnable {
    final Audio508371 outer;
    final AudioItem item;

    Audio508371_TrackInfoFallbackTask(Audio508371 owner, AudioItem item) {
        outer= owner;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearLoadingState();
        outer.updateTrackPanel();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Called only after all six fields are assigned, so it reads the new values.
        outer.updateTrackFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
