/*
 * Receives a track-info result for one audio item and fills the activity's track-info fields. The
 * title and description come from the item; artist, album and year come from the result. It then
 * clears the pending item and task and shows dialog 2.
 */
package com.meldetec.teloletpoharyanto;

final class TrackInfoLoadCallback implements TrackInfoListener {
	final Audio167059 activity;
	final AudioItem audioItem;

	TrackInfoLoadCallback(Audio167059 audio167059, AudioItem audioItem) {
		this.activity = audio167059;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.audioItem.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.infoTask = null;
		this.activity.showDialog(2);
	}
}
