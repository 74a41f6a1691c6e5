package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508371$17 implements TrackInfoCallback {
    final Audio508371 outer;
    final AudioItem item;

    Audio508371$17(Audio508371 owner, AudioItem item) {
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
        outer.clearLoadingState();

        outer.trackTitle = item.title;
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackYear = result.year;
        } else {
            // A null result still opens the dialog, with artist, album and year blank.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackFields();
        // The flag is set before updateTrackPanel, so the panel refresh sees it already true.
        outer.showingTrackInfo = true;
        outer.updateTrackPanel();
        outer.showDialog(2);
    }

}
