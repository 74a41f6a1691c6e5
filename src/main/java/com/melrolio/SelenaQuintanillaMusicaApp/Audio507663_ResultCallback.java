/*
 * Sends the outcome of a MetadataFetchTask for one item back to its Audio507663 activity. A
 * successful result goes to showTrackInfo together with that item, and some failure text is kept
 * on the activity.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio507663_ResultCallback implements MetadataFetchTask.ResultCallback {
    final Audio507663 owner;
    final AudioItem item;

    Audio507663_ResultCallback(Audio507663 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ItemResult itemResult) {
        Audio507663.showTrackInfo(owner, item, itemResult);
    }

    /**
     * Only codes -3 and -1 keep the returned text in lastBadHtml; other failures are ignored.
     */
    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            owner.lastBadHtml = str;
        }
    }
}
