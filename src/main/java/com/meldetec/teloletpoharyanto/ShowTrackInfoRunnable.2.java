package com.meldetec.teloletpoharyanto;

/**
 * Shows dialog 2 with only the title and path filled in.
 */
final class ShowTrackInfoRunnable
implements Runnable
{

	private final AudioItem item;

	private final Audio167072 owner;

	ShowTrackInfoRunnable(Audio167072 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackFields();
		// Prepared before the fields are set here, unlike in TrackInfoLoadedListener, which sets
		// the fields first.
		owner.prepareTrackDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		owner.updateTrackFields();
		owner.trackDialogPending = true;
		owner.showDialog(2);
	}
}
