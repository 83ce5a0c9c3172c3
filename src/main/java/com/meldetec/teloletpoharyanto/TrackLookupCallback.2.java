package com.meldetec.teloletpoharyanto;

/**
 * Forwards lookup results for one item to its owner. Errors other than -1 and -3 are ignored.
 */
final class TrackLookupCallback
implements TrackLookup.TrackCallback
{

	private final AudioItem item;

	private final Audio167072 owner;

	TrackLookupCallback(Audio167072 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// -------------------------------------------------------------------------------------------
	//  Implementation of TrackLookup.TrackCallback
	// -------------------------------------------------------------------------------------------

	@Override
	public final void onTrackFound(AudioTrack track)
	{
		owner.onTrackLookedUp(item, track);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only these two codes record a message for the owner; any other code leaves lookupError
		// as it was.
		switch (errorCode) {
		case MetadataTask.PAGE_NOT_READ:
		case MetadataTask.NOT_A_STATUS_LINE:
			owner.lookupError = message;
			break;
		}
	}

}
