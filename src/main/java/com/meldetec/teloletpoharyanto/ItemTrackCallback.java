package com.meldetec.teloletpoharyanto;

/**
 * Sends the result of a track lookup back to the activity for the given item.
 */
final class ItemTrackCallback implements TrackLookup.TrackCallback {
	
	final Audio167063 audio;
	final AudioItem item;
	
	ItemTrackCallback(Audio167063 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(AudioTrack track) {
		audio.onItemTrackLoaded(item, track);
	}
	
	@Override
	public final void onTrackFailed(String trackId, int status) {
		// Only status -3 and -1 record the failed id; other failure codes are ignored.
		switch (status) {
			case MetadataTask.NOT_A_STATUS_LINE:
				// fall through
			case MetadataTask.PAGE_NOT_READ:
				audio.failedTrackId = trackId;
			break;
		}
	}

}
