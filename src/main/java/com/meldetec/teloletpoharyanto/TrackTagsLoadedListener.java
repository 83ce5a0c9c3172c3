/*
 * Fills the owner's track fields from the item's title and description and the received tags,
 * clears the pending item and info task, and then shows dialog 2.
 */
package com.meldetec.teloletpoharyanto;

final class TrackTagsLoadedListener
implements TrackInfoListener
{

	private final AudioItem item;

	private final Audio167072 owner;

	TrackTagsLoadedListener(Audio167072 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// A null info blanks the artist, album and year, so values left from an earlier track are
		// overwritten.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.scrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(2);
	}
}
