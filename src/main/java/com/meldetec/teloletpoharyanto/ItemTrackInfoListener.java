/*
 * When a lookup completes, fills the activity's track info for an item: artist, album and year
 * come from the result, or are blank when it is null. It then clears the pending track and task
 * and shows the info dialog.
 */
package com.meldetec.teloletpoharyanto;

final class ItemTrackInfoListener implements TrackInfoListener {
	
	final AudioItem item;
	final Audio167063 audio;
	
	ItemTrackInfoListener(Audio167063 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared so values from a previous track do not carry over.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.currentTask = null;
		audio.showDialog(2);
	}

}
