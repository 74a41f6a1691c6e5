/*
 * Runnable that closes dialog 3 on the activity and shows a long toast built from the
 * unable_to_get_track_info string.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class ToastErrorTask
implements Runnable
{
    final Audio507657 activity;

    ToastErrorTask(Audio507657 audio507657)
    {
        this.activity = audio507657;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
