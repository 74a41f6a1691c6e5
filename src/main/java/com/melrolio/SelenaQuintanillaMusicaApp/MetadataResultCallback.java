/*
 * Relays a MetadataTask outcome for one AudioItem to the activity, pairing each result with the
 * item it was created for.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * Receives the results of a MetadataTask for an AudioItem.
 */
final class MetadataResultCallback implements MetadataTask.ResultCallback {
	
	final Audio507643 activity;
	final AudioItem item;
	
	MetadataResultCallback(Audio507643 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult itemResult) {
	    activity.showTrackInfo(item, itemResult);
	}

	@Override
	public final void onError(String html, int status) {
		// Other error statuses are dropped; only -3 and -1 keep the HTML on the activity's
		// lastBadHtml.
		if ((status == -3) || (status == -1)) {
			activity.lastBadHtml = html;
		}
	}
}
