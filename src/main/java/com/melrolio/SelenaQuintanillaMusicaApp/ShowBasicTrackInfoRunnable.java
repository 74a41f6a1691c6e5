/*
 * Fills the activity's track-info fields from an AudioItem alone and then opens dialog 2, using
 * only the item's title and description.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * Displays basic track info for an AudioItem.
 */
final class ShowBasicTrackInfoRunnable implements Runnable {
	
	private final Audio507643 activity;
	private final AudioItem item;
	
	ShowBasicTrackInfoRunnable(Audio507643 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.onPrepareOptionsMenu();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so that values left on the activity by an
		// earlier track do not linger.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.initiateCoverArt();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
}
