package com.meldetec.teloletpoharyanto;

/**
 * Fills the track info fields on the owner from loaded data, then shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio167075 owner;

	TrackInfoLoadedListener(Audio167075 uaParent, AudioItem theItem) {
		owner = uaParent;
		item = theItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Close the loading dialog
		owner.removeDialog(3);
		// The fields are reset before being assigned, so values from an earlier item cannot
		// remain.
		Audio167075.resetTrackInfo(owner);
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
		// The text is refreshed after every field is set, so the dialog shows complete data.
		Audio167075.refreshTrackInfoText(owner);
		owner.showingTrackInfo = true;
		Audio167075.prepareTrackInfoDialog(owner);
		// Show the track info dialog
		owner.showDialog(2);
	}
}
