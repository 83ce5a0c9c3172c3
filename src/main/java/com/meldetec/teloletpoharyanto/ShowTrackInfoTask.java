package com.meldetec.teloletpoharyanto;

/**
 * Shows the info dialog with only the item's own title and description, without fetched metadata.
 */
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
		owner.resetTrackInfo();
		// Runs before the fields are filled, unlike TrackInfoLoadListener, which refreshes after
		// setting them.
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();		
		owner.showingTrackInfo = true;
		owner.showDialog(2);							
	}
}
