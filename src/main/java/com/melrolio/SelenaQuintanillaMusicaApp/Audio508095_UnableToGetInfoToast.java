/*
 * As a Runnable, dismisses the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class Audio508095_UnableToGetInfoToast implements Runnable {
  final Audio508095 owner;

  Audio508095_UnableToGetInfoToast(Audio508095 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    return;
  }
}
