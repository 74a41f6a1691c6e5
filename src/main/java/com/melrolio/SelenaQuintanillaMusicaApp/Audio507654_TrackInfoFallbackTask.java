/*
 * Does the same work as Audio507654_TrackInfoCallback when no track info is available. It removes
 * dialog 3, takes the title and description from the item, blanks artist, album, year and
 * shoutcast, and shows dialog 2. Here access$5500 runs before the fields are filled, whereas the
 * callback runs it after setting showingTrackInfo.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio507654_TrackInfoFallbackTask implements Runnable {

	final Audio507654 audio;

	Audio507654_TrackInfoFallbackTask(Audio507654 audio, AudioItem item) {
		this.item = item;
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio507654.access$5300(this.audio);
		Audio507654.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio507654.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	final AudioItem item;
}
