/*
 * Fills the owner's track-info fields from a received TrackInfo for one AudioItem, using empty
 * artist, album and year when the result is null, then refreshes the views and replaces dialog 3
 * with dialog 2.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508095_TrackInfoCallback implements TrackInfoCallback {
  final Audio508095 owner;
  final AudioItem item;

  Audio508095_TrackInfoCallback(Audio508095 audio, final AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo result) {
    owner.removeDialog(3);
    owner.clearTrackInfoViews();
    owner.trackInfoTitle = item.title;
    if (result != null) {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfo();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoViews();
    owner.showDialog(2);
    return;
  }
}
