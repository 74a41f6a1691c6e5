/*
 * Passes a metadata download result for one AudioItem to its owning Audio508095 through
 * showTrackInfo, and stores the text of status reports with code -3 or -1 as lastBadHtml.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

final class Audio508095_ResultCallback implements MetadataFetchTask.DownloadCallback {
  final Audio508095 owner;
  final AudioItem item;

  Audio508095_ResultCallback(Audio508095 audio, final AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(ItemResult result) {
    owner.showTrackInfo(item, result);
    return;
  }

  @Override
  public final void onStatusChanged(String result, int num) {
    if ((num == -3) || (num == -1)) {
      owner.lastBadHtml = result;
    }
    return;
  }
}
