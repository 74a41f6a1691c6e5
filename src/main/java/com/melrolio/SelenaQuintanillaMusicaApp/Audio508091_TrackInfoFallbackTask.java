/*
 * Runnable that shows dialog 2 for an item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508091_TrackInfoFallbackTask
    implements Runnable
{
    final Audio508091 owner;
         final AudioItem item;

    Audio508091_TrackInfoFallbackTask( Audio508091 owner,
                                                       AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio508091.access$5300(this.owner);
        Audio508091.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;

        // Unlike the TrackInfo callback, this path builds the toolbar itself and neither clears
        // currentTask nor resets trackInfoScrollY.
        this.owner.createTrackInfoToolbar();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
