/*
 * Runnable that closes dialog 3, calls two activity helpers, fills the activity's track info
 * fields from the item alone, with artist, album, year and shoutcast blank, and then shows dialog
 * 2.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class ShowTrackInfoTask
implements Runnable
{
    final Audio507657 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio507657 audio507657, AudioItem audioitem)
    {
        this.activity = audio507657;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio507657.access$5300(activity);
        Audio507657.access$5500(activity);
        activity.trackInfoTitle = item.title;
        // Setting these to empty strings means the dialog shows no values left over from an
        // earlier lookup.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio507657.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
