/*
 * Shows an item's track info without reading any tags. Title and description come from the item,
 * the tag fields are blank, and dialog 2 opens.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167077_TrackInfoFallbackRunnable implements Runnable {
	final Audio167077 activity;
	final AudioItem item;
	
	Audio167077_TrackInfoFallbackRunnable(final Audio167077 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
	      activity.removeDialog(3);
	      activity.pendingItem = null;
	      // Unlike Audio167077_TrackInfoLoadCallback, the task is cleared here before the fields are filled.
	      activity.trackInfoTask = null;
	      activity.trackInfoTitle = item.title;
	      // Artist, album, year and shoutcast are set to "" rather than left alone, so no earlier
	      // track's values remain.
	      activity.trackInfoArtist = "";
	      activity.trackInfoAlbum = "";
	      activity.trackInfoYear = "";
	      activity.trackInfoShoutcast = "";
	      activity.trackInfoDescription = item.description;
	      activity.trackInfoScrollY = 0;
	      activity.showingTrackInfo = true;
	      activity.showDialog(2);
	}
}
