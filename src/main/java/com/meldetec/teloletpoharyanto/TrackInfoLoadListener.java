/*
 * Listener that, when a track-info lookup finishes, closes dialog 3 on the owner, fills its
 * track-info fields from the result and the item, resets the scroll position, and opens dialog 2.
 */
package com.meldetec.teloletpoharyanto;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio167076 owner;
	final AudioItem item;								
	TrackInfoLoadListener(Audio167076 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoItem = null;								
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";		
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;		
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
