package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508371_ResultCallback implements MetadataTask.ResultCallback {
    final Audio508371 outer;
    final AudioItem item;

    Audio508371_ResultCallback(Audio508371 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    /**
     * Passes the retrieved result on to the activity to show the track info
     * for the item.
     *
     * @param result the result from the task
     */
    @Override
    public final void onResult(ItemResult result) {
        outer.showTrackInfo(item, result);
    }

    /**
     * Keeps the error message for the error codes -3 and -1.
     *
     * @param error the error message
     * @param which the error code
     */
    @Override
    public final void onError(String error, int which) {
        // Other codes are dropped. lastBadHtml holds only the latest message, which is overwritten
        // each time.
        if (which == -3 || which == -1) {
            outer.lastBadHtml = error;
        }
    }
}
