/*
 * Runnable that closes dialog 3 on the owner, clears its pending lookup state, fills the
 * track-info fields with only the item's title and description (artist, album, year and shoutcast
 * left blank), and opens dialog 2.
 */
package com.meldetec.teloletpoharyanto;

final class ShowTrackInfoTask implements Runnable {
	final Audio167076 owner;
	final AudioItem item;								
	ShowTrackInfoTask(Audio167076 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;		
		owner.showingTrackInfo = true;
		owner.showDialog(2);							
	}
}
