/*
 * Fills the track-info fields of Audio507654 for one AudioItem and then shows dialog 2, after
 * first removing dialog 3. The title and description always come from the item. Artist, album and
 * year come from trackInfo, or become empty strings when it is null. The shoutcast field is always
 * cleared, and showingTrackInfo is set just before the dialog appears.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio507654_TrackInfoCallback implements TrackInfoCallback {

	final Audio507654 audio;

	Audio507654_TrackInfoCallback(Audio507654 audio, AudioItem item) {
		this.item = item;
		this.audio = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio507654.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;

		} else {

			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio507654.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio507654.access$5500(this.audio);
		this.audio.showDialog(2);
	}

	final AudioItem item;
}
