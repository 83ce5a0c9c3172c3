/*
 * Closes the dialog with id 3 and shows a long toast saying that the track info could not be
 * obtained.
 */
package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
	
	final Audio167063 audio;
	
	NoTrackInfoRunnable(Audio167063 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
