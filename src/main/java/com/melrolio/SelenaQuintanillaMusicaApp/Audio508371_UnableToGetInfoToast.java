/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string,
 * using the owner as context.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class Audio508371_UnableToGetInfoToast implements Runnable {
    final Audio508371 outer;

    Audio508371_UnableToGetInfoToast(Audio508371 owner) {
        outer = owner;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
