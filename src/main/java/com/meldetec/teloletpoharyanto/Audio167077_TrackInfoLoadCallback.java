/*
 * Receives the tags read for an item and fills the Audio167077 track info fields from them. Title
 * and description come from the item and artist, album and year from the tags, then dialog 2
 * opens.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167077_TrackInfoLoadCallback implements TrackInfoListener {
	final Audio167077 activity;
	final AudioItem item;
	
	Audio167077_TrackInfoLoadCallback(final Audio167077 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    activity.removeDialog(3);
	    activity.pendingItem = null;
	    activity.trackInfoTitle = item.title;
	    if (trackInfo != null) {
	      activity.trackInfoArtist = trackInfo.artist;
	      activity.trackInfoAlbum = trackInfo.album;
	      activity.trackInfoYear = trackInfo.year;
	    } else {
	      activity.trackInfoArtist = "";
	      activity.trackInfoAlbum = "";
	      activity.trackInfoYear = "";
	    }
	    // Shoutcast is always blank on this path.
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.trackInfoTask = null;
	    activity.showDialog(2);
	}
}
