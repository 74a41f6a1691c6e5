/*
 * Closes dialog 3, resets and refreshes the activity's track info, then fills in only the item's
 * title and URL with artist, album, year and notes blanked. It applies those fields and sets
 * trackInfoLoaded before showing dialog 2.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio507690 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio507690 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio507690.resetTrackInfo(activity);
		Audio507690.refreshTrackInfoView(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoNotes = "";
		activity.infoUrl = item.url;
		Audio507690.applyTrackInfoFields(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
