/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {
	final Audio508089 audio;

	InfoErrorRunnable(final Audio508089 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
