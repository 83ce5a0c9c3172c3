/*
 * Closes the owner's loading dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class Audio167075_TrackInfoFailedRunnable implements Runnable {
	final Audio167075 owner;

	Audio167075_TrackInfoFailedRunnable(Audio167075 uaParent) {
		owner = uaParent;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();

	}

}
