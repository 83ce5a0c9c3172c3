/*
 * Ends a failed track info load: dialog 3 is removed and a long toast reports the failure.
 */
package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class Audio167077_TrackInfoErrorRunnable implements Runnable {
	final Audio167077 activity;
	
	Audio167077_TrackInfoErrorRunnable(final Audio167077 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
	      activity.removeDialog(3);
	      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
