/*
 * Closes the activity's dialog with ID 3 and shows a long toast saying the track info could not be
 * obtained.
 */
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
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
