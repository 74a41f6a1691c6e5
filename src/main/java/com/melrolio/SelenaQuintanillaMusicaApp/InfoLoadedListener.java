/*
 * Receives fetched track info and fills the Audio508089 fields with it, using blank artist, album
 * and year when trackInfo is null; it also clears the metadata task and the pending item, resets
 * the scroll to 0 and opens dialog 2.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class InfoLoadedListener implements TrackInfoCallback {
	final Audio508089 audio;
	final AudioItem item;

	InfoLoadedListener(final Audio508089 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
