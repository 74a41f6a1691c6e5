/*
 * Fills the owner's track-info fields for one item from a TrackInfo lookup, then removes dialog 3
 * and shows dialog 2 with the result.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508091_TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio508091 owner;
        final AudioItem item;

    Audio508091_TrackInfoCallback( Audio508091 owner,
                                                   AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings so values from an earlier item don't carry over.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;

        // Scroll position is reset to 0 and pendingItem cleared before showDialog(2), after all
        // fields are set.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
