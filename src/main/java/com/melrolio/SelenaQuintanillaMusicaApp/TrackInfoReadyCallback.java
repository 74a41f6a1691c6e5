package com.melrolio.SelenaQuintanillaMusicaApp;

final class TrackInfoReadyCallback
implements TrackInfoCallback
{
    final Audio507657 this$0;
    final AudioItem item;

    TrackInfoReadyCallback(Audio507657 audio507657, AudioItem audioitem)
    {
        this.this$0 = audio507657;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // The pending item is cleared after the fields are set, unlike in ShowTrackInfoTask.
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
