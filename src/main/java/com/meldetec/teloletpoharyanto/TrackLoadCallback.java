/*
 * Lookup callback: a result is handed to owner.showTrackInfo along with the item; an error with
 * either of the two listed MetadataTask codes stores the title in owner.lastBadHtml, and other
 * codes are ignored.
 */
package com.meldetec.teloletpoharyanto;

final class TrackLoadCallback implements TrackLookup.TrackCallback {
	final Audio167076 owner;
	final AudioItem item;
	TrackLoadCallback(Audio167076 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(final PlaylistResult audioTrack) {
		owner.showTrackInfo(item, audioTrack);
	}
	@Override
	public final void onError(final String title, final int errorCode) {
		switch (errorCode) {
		case MetadataTask.NOT_A_STATUS_LINE:
		case MetadataTask.PAGE_NOT_READ:
			owner.lastBadHtml = title;
			break;
		default:
			break;
		}
	}
}
