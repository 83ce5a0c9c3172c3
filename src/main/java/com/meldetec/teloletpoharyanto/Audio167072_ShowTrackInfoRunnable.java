package com.meldetec.teloletpoharyanto;

/**
 * Shows dialog 2 with only the title and path filled in.
 */
final class Audio167072_ShowTrackInfoRunnable
implements Runnable
{

	private final AudioItem item;

	private final Audio167072 owner;

	Audio167072_ShowTrackInfoRunnable(Audio167072 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingItem = null;
		// Prepared before the fields are set here, unlike in TrackTagsLoadedListener, which sets
		// the fields first.
		owner.infoTask = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.scrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
