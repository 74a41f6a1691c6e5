package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class Audio508091_UnableToGetInfoToast
    implements Runnable
{
    final Audio508091 owner;

    Audio508091_UnableToGetInfoToast( Audio508091 owner )
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1)
            .show();
    }
}
