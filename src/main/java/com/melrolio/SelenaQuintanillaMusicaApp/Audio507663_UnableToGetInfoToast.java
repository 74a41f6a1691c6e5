/*
 * Closes dialog 3 on an Audio507663 activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class Audio507663_UnableToGetInfoToast implements Runnable {
    final Audio507663 owner;

    Audio507663_UnableToGetInfoToast(Audio507663 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
