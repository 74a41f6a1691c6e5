package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio507690 activity;
	
	TrackInfoErrorRunnable(Audio507690 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
