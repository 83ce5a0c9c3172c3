package com.meldetec.teloletpoharyanto;

/**
 * Records the page returned on failure codes -3 and -1 only; every other failure code is dropped.
 */
final class Audio167077$16 implements TrackLookup.TrackCallback {
	final Audio167077 this$0;
	final AudioItem val$a;
	
	Audio167077$16(final Audio167077 audio167077, final AudioItem audioitem) {
		this$0 = audio167077;
		val$a = audioitem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		// Hands the loaded result together with the captured item to the activity.
		this$0.showTrackInfo(val$a, result);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
			case -3:
		    case -1:
		    	this$0.lastBadHtml = html;
		    	break;
		}
	}
}
