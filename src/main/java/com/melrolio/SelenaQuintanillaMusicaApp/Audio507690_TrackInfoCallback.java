/*
 * Handles track info arriving for an Audio507690 activity. It closes dialog 3, drops the task
 * reference, copies the item's title and description and any received artist, album and year, and
 * opens dialog 2.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio507690_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
	final Audio507690 activity;

	Audio507690_TrackInfoCallback(Audio507690 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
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
		// The scroll offset restarts at 0 for the newly shown item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The item is no longer pending once its info is marked as showing.
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
