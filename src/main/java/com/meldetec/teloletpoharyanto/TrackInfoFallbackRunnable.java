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
		this.activity.pendingTrackItem = null;
		// The finished task is dropped right after the pending item, before the fields are filled
		// in for dialog 2.
		this.activity.infoTask = null;
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
