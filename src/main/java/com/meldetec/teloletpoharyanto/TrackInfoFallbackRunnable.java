package com.meldetec.teloletpoharyanto;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio167059 activity;
	final AudioItem audioItem;

	TrackInfoFallbackRunnable(Audio167059 audio167059, AudioItem audioItem) {
		this.activity = audio167059;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio167059.clearTrackInfo(this.activity);
		// Views are refreshed right after clearing, before the fields are filled in, so old values
		// do not show while dialog 2 is opening.
		Audio167059.updateTrackInfoViews(this.activity);
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Audio167059.prepareTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
