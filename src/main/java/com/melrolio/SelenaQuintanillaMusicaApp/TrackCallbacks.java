package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * Hands metadata results for one item to the owning Audio508089.
 */
final class TrackCallbacks implements MetadataTask.ResultCallback {
	final Audio508089 audio;
	final AudioItem item;

	TrackCallbacks(final Audio508089 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		audio.onItemLoaded(item, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only codes -3 and -1 keep the returned html. Every other code is ignored.
		switch (code) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
