/*
 * Fills an Audio507663 activity's track-info fields for one item once track info arrives, then
 * opens dialog 2. The title and description always come from the item, and the artist, album and
 * year come from the received info.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio507663_TrackInfoCallback implements TrackInfoCallback {
    final Audio507663 owner;
    final AudioItem item;

    Audio507663_TrackInfoCallback(Audio507663 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 opens.
        owner.removeDialog(3);
        Audio507663.clearPendingState(owner);
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is blanked on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio507663.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Prepared after the fields and flag are set, so dialog 2 shows this item.
        Audio507663.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
