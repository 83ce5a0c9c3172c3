/*
 * Hands the outcome of a track lookup back to its Audio167063. A result is shown with the item it
 * was looked up for.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167063_ItemTrackCallback implements TrackLookup.TrackCallback {
	
	final Audio167063 audio;
	final AudioItem item;
	
	Audio167063_ItemTrackCallback(Audio167063 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(PlaylistResult track) {
		audio.showTrackInfo(item, track);
	}
	
	@Override
	public final void onError(String trackId, int status) {
		// Only these two statuses store the track id in lastErrorHtml; any other status is
		// ignored.
		switch (status) {
			case MetadataTask.NOT_A_STATUS_LINE:
				// fall through
			case MetadataTask.PAGE_NOT_READ:
				audio.lastErrorHtml = trackId;
			break;
		}
	}

}
