/*
 * Metadata callback for one item: a result is passed on to the activity together with that item,
 * and an error keeps its HTML only for some codes.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class TrackInfoLookupCallback
implements MetadataFetchTask.DownloadCallback
{
    final Audio507657 activity;
    final AudioItem item;

    TrackInfoLookupCallback(Audio507657 audio507657, AudioItem audioitem)
    {
        this.activity = audio507657;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        Audio507657.access$3300(activity, item, itemresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = html;
        }
    }
}
