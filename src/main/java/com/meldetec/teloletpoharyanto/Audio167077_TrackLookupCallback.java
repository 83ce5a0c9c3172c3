/*
 * Passes a track lookup's result to the activity for display. On the two page-read error codes it
 * stores the raw HTML on the activity and ignores the rest.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167077_TrackLookupCallback implements TrackLookup.TrackCallback {
	final Audio167077 activity;
	final AudioItem item;
	
	Audio167077_TrackLookupCallback(final Audio167077 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
			case MetadataTask.NOT_A_STATUS_LINE:
		    case MetadataTask.PAGE_NOT_READ:
		    	activity.lastBadHtml = html;
		    	break;
		}
	}
}
