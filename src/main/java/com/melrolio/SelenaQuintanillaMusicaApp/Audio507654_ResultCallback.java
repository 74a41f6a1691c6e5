/*
 * Passes a MetadataTask result for one AudioItem back to its Audio507654 together with that item.
 * For error codes -3 and -1 it stores the returned HTML in lastBadHtml, and it ignores every other
 * code.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio507654_ResultCallback implements MetadataTask.ResultCallback {

	final Audio507654 audio;

	Audio507654_ResultCallback(Audio507654 audio, AudioItem item) {
		this.item = item;
		this.audio = audio;
	}

	@Override
	public final void onResult(ItemResult itemResult) {
		Audio507654.access$3300(audio, item, itemResult);
	}

	@Override
	public final void onError(String lastBadHtml, int error) {
		if (error == -3 || error == -1) {
			this.audio.lastBadHtml = lastBadHtml; 
		}
	}

	final AudioItem item;
}
