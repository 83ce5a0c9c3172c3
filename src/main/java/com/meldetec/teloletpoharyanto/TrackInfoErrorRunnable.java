/*
 * When run on the activity, it removes the activity's dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio167059 activity;

	TrackInfoErrorRunnable(Audio167059 audio167059) {
		this.activity = audio167059;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
