/*
 * Shows track info from the item alone: it removes dialog 3, resets the info views, blanks artist,
 * album, year and shoutcast, copies the item's title and description, marks the info as shown and
 * opens dialog 2.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class FallbackTrackRunnable implements Runnable {
	final Audio508089 audio;
	final AudioItem item;

	FallbackTrackRunnable(final Audio508089 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoViews();
		audio.showTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
