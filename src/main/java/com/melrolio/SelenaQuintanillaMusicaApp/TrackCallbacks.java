package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * Hands metadata results for one item to the owning Audio508089.
 */
final class TrackCallbacks implements MetadataFetchTask.ResultCallback {
	final Audio508089 audio;
	final AudioItem item;

	TrackCallbacks(final Audio508089 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		audio.fetchTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 remember the stream URL as bad. Every other code is ignored. The
		// task itself then calls onResult with ItemResult.empty().
		switch (code) {
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
