package com.meldetec.teloletpoharyanto;

/**
 * Forwards lookup results for one item to its owner. Errors other than -1 and -3 are ignored.
 */
final class Audio167072_TrackLookupCallback
implements TrackLookup.TrackCallback
{

	private final AudioItem item;

	private final Audio167072 owner;

	Audio167072_TrackLookupCallback(Audio167072 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// -------------------------------------------------------------------------------------------
	//  Implementation of TrackLookup.TrackCallback
	// -------------------------------------------------------------------------------------------

	@Override
	public final void onResult(PlaylistResult track)
	{
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only these two codes record a message for the owner; any other code leaves lastBadHtml
		// as it was.
		switch (errorCode) {
		case MetadataTask.PAGE_NOT_READ:
		case MetadataTask.NOT_A_STATUS_LINE:
			owner.lastBadHtml = message;
			break;
		}
	}

}
