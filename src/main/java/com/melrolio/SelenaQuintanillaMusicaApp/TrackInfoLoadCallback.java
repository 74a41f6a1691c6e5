/*
 * Metadata callback for one audio item: a result is handed with the activity and item to
 * Audio507690.showTrackInfo. An error shows nothing and closes no dialog here; at most it stores
 * the message in the activity's errorMessage.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class TrackInfoLoadCallback implements MetadataTask.ResultCallback {
    final AudioItem item;
	final Audio507690 activity;

	TrackInfoLoadCallback(Audio507690 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult itemResult) {
		Audio507690.showTrackInfo(activity, item, itemResult);
	}
	
	@Override
	public final void onError(String message, int code) {
		// only error codes -3 and -1 keep their message
		switch (code) {
		case -3:
		case -1:
			activity.errorMessage = message;
			break;
		default:
			break;
		}
	}
}
