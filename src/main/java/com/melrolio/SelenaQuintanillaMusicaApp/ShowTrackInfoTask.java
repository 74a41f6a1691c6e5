package com.melrolio.SelenaQuintanillaMusicaApp;

final class ShowTrackInfoTask
implements Runnable
{
    final Audio507657 this$0;
    final AudioItem item;

    ShowTrackInfoTask(Audio507657 audio507657, AudioItem audioitem)
    {
        this.this$0 = audio507657;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with empty artist, album and year.
        // access$5500 runs before these fields are set.
        this$0.removeDialog(3);
        Audio507657.access$5300(this$0);
        Audio507657.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio507657.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
