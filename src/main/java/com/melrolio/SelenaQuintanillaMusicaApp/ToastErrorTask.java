package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class ToastErrorTask
implements Runnable
{
    final Audio507657 this$0;

    ToastErrorTask(Audio507657 audio507657)
    {
        this.this$0 = audio507657;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
