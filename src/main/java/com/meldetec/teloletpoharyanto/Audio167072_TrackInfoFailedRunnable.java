/*
 * Dismisses the owner's dialog 3, then shows a long toast saying that the track info could not be
 * obtained.
 */
package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class Audio167072_TrackInfoFailedRunnable
implements Runnable
{

	private final Audio167072 owner;

	Audio167072_TrackInfoFailedRunnable(Audio167072 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
