/*
 * Passes a lookup result, together with the stored item, on to the owner's showTrackInfo. For two
 * page-read error codes it stores the failure text in lastFetchedHtml.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167075_TrackLookupCallback implements TrackLookup.TrackCallback {
	final AudioItem item;
	final Audio167075 owner;
	
	Audio167075_TrackLookupCallback(Audio167075 uaParent, AudioItem theItem) {
		owner = uaParent;
		item = theItem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String failureCause, int resultCode) {
		switch(resultCode) {
			case MetadataTask.NOT_A_STATUS_LINE:
			case MetadataTask.PAGE_NOT_READ:
				owner.lastFetchedHtml = failureCause;
				break;
		    // Any other result code is dropped and the owner is left unchanged.
		    default:
		        break;
		}
	}
}
