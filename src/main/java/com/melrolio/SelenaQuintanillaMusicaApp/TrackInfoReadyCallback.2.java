package com.melrolio.SelenaQuintanillaMusicaApp;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;
	final Audio507690 activity;

	TrackInfoReadyCallback(Audio507690 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio507690.resetTrackInfo(activity);
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoNotes = "";
		activity.infoUrl = item.url;
		Audio507690.applyTrackInfoFields(activity);
		activity.trackInfoLoaded = true;
		Audio507690.refreshTrackInfoView(activity);
		activity.showDialog(2);
	}
}
