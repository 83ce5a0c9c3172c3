/*
 * Closes the loading dialog, clears the pending item and task, and opens the track info dialog
 * using only the item's own title and description, with artist, album, year and shoutcast left
 * blank.
 */
package com.meldetec.teloletpoharyanto;

final class BasicTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio167075 owner;

	BasicTrackInfoRunnable(Audio167075 uaParent, AudioItem theItem) {
		owner = uaParent;
		item = theItem;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Show the track info dialog
		owner.showDialog(2);
	}

}
