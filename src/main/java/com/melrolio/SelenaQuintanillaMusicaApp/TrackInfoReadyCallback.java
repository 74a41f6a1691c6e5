/*
 * Called when a track info lookup finishes: closes dialog 3, fills the activity's fields and shows
 * dialog 2. Title and description come from the item; artist, album and year come from trackinfo,
 * or are blank when it is null.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class TrackInfoReadyCallback
implements TrackInfoCallback
{
    final Audio507657 activity;
    final AudioItem item;

    TrackInfoReadyCallback(Audio507657 audio507657, AudioItem audioitem)
    {
        this.activity = audio507657;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // Clears the activity's reference to the finished lookup task.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position goes back to 0 here; ShowTrackInfoTask leaves trackInfoScrollY
        // unchanged.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared after the fields are set, unlike in ShowTrackInfoTask.
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
