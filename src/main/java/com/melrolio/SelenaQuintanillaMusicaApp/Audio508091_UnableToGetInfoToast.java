/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class Audio508091_UnableToGetInfoToast
    implements Runnable
{
    final Audio508091 owner;

    /**
     * The owner also serves as the toast's Context.
     */
    Audio508091_UnableToGetInfoToast( Audio508091 owner )
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
