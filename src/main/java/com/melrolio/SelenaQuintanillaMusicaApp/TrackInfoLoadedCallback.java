/*
 * When a TrackInfo lookup for an AudioItem returns, fills the activity's track-info fields and
 * opens dialog 2, adding artist, album and year to the title and description.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * Shows the track info dialog once track info for an AudioItem has been loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio507643 activity;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(Audio507643 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.onPrepareOptionsMenu();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo falls back to empty strings, so the dialog still opens, showing only
		// the title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.initiateCoverArt();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
}
