package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508371_TrackInfoCallback implements TrackInfoCallback {
    final Audio508371 outer;
    final AudioItem item;

    Audio508371_TrackInfoCallback(Audio508371 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    /**
     * Receives the result of loading track info, fills the track fields
     * and shows the track info dialog.
     *
     * @param result the loaded track info, or null
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as the fallback Runnable
        // for the same item.
        outer.removeDialog(3);
        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            // A null result still opens the dialog, with artist, album and year blank.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The pending item is cleared after the flag is set, so state saved from here on no longer
        // restarts the fetch.
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }

}
