/*
 * Passes the results of a MetadataTask for one AudioItem back to the Audio508091 owner that
 * created this callback.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508091_ResultCallback implements MetadataTask.ResultCallback
{

    final Audio508091 owner;

    final AudioItem item;

    Audio508091_ResultCallback( Audio508091 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult itemResult) {
        Audio508091.access$3300(this.owner, this.item, itemResult);
    }

    @Override
    public final void onError(String message, int errorType) {
        // Only error types -3 and -1 keep the message, in the owner's lastHtml; any other error
        // type is ignored.
        if ((errorType == -3) || (errorType == -1)) {
            this.owner.lastHtml = message;
        }
    }
}
