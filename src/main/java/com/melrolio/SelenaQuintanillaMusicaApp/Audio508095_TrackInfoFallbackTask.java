package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508095_TrackInfoFallbackTask implements Runnable {
  final Audio508095 owner;
  final AudioItem item;

  Audio508095_TrackInfoFallbackTask(Audio508095 audio, final AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Sets the same fields as the null-result case in Audio508095_TrackInfoCallback, and refreshes
    // the views after they are assigned, as it does.
    owner.removeDialog(3);
    owner.clearTrackInfoViews();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfo();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoViews();
    owner.showDialog(2);
    return;
  }
}
