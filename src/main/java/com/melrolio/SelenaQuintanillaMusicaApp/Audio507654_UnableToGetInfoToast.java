/*
 * Removes dialog 3 from the given Audio507654 and shows a long toast with the
 * unable_to_get_track_info text, using that object as the toast's Context.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.Toast;

final class Audio507654_UnableToGetInfoToast implements Runnable {

	final Audio507654 audio;
	
	Audio507654_UnableToGetInfoToast(Audio507654 audio) {
		this.audio= audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(
			this.audio, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}

}
