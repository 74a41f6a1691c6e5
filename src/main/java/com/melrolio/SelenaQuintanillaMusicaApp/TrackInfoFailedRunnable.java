package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

/**
 * Provides a Runnable that performs an action when track info has failed to load.
 */
final class TrackInfoFailedRunnable implements Runnable {
	
	private final Audio507643 activity;

	TrackInfoFailedRunnable(Audio507643 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The dialog is removed first so the failure toast does not appear over it.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
