package com.meldetec.teloletpoharyanto;

final class ItemTrackInfoListener implements TrackInfoListener {
	
	final AudioItem item;
	final Audio167063 audio;
	
	ItemTrackInfoListener(Audio167063 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Closes dialog 3, fills the track fields, blank when info is null, and then shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTrackLoading();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		// Notes are always cleared so values from a previous track do not carry over.
		audio.trackNotes = "";
		audio.trackDescription = item.description;
		audio.updateTrackDetails();
		audio.showingTrackInfo = true;
		audio.prepareTrackDialog();
		audio.showDialog(2);
	}

}
