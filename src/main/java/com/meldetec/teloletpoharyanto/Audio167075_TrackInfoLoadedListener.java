package com.meldetec.teloletpoharyanto;

/**
 * Fills the track info fields on the owner from loaded data, then shows dialog 2.
 */
final class Audio167075_TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio167075 owner;

	Audio167075_TrackInfoLoadedListener(Audio167075 uaParent, AudioItem theItem) {
		owner = uaParent;
		item = theItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Close the loading dialog
		owner.removeDialog(3);
		// The item is no longer pending once its info has arrived.
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;

		// With no track info, artist, album and year become empty strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		// Show the track info dialog
		owner.showDialog(2);
	}
}
