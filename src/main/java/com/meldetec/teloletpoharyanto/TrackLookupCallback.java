/*
 * Passes a looked-up track, together with its item, to the activity's showTrackInfo; errors are
 * handled below.
 */
package com.meldetec.teloletpoharyanto;

final class TrackLookupCallback implements TrackLookup.TrackCallback {
	final Audio167059 activity;
	final AudioItem audioItem;

	TrackLookupCallback(Audio167059 audio167059, AudioItem audioItem) {
		this.activity = audio167059;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult audioTrack) {
		this.activity.showTrackInfo(this.audioItem, audioTrack);
	}

	@Override
	public final void onError(String url, int code) {
		// NOT_A_STATUS_LINE and PAGE_NOT_READ save the URL to lastFailedUrl, then fall through to
		// return; other codes change nothing.
		switch (code) {
			case MetadataTask.NOT_A_STATUS_LINE:
			case MetadataTask.PAGE_NOT_READ:
				this.activity.lastFailedUrl = url;
			default:
				return;
		}
	}
}
