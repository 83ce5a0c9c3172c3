/*
 * Shows the track info dialog for an item using only its own title and description, with the
 * artist, album, year and Shoutcast fields cleared and the pending track and task reset.
 */
package com.meldetec.teloletpoharyanto;

final class ItemInfoRunnable implements Runnable {
	
	final Audio167063 audio;
	final AudioItem item;
	
	ItemInfoRunnable(Audio167063 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTrack = null;
		audio.currentTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
