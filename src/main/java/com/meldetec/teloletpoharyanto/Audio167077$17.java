package com.meldetec.teloletpoharyanto;

final class Audio167077$17 implements TrackInfoListener {
	final Audio167077 this$0;
	final AudioItem val$a;
	
	Audio167077$17(final Audio167077 audio167077, final AudioItem audioitem) {
		this$0 = audio167077;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    // The progress dialog (id 3) is removed before the info dialog (id 2) is prepared and
	    // shown.
	    this$0.removeDialog(3);
	    this$0.pendingItem = null;
	    this$0.trackInfoTitle = val$a.title;
	    if (trackInfo != null) {
	      this$0.trackInfoArtist = trackInfo.artist;
	      this$0.trackInfoAlbum = trackInfo.album;
	      this$0.trackInfoYear = trackInfo.year;
	    } else {
	      this$0.trackInfoArtist = "";
	      this$0.trackInfoAlbum = "";
	      this$0.trackInfoYear = "";
	    }
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$a.description;
	    this$0.trackInfoScrollY = 0;
	    this$0.showingTrackInfo = true;
	    this$0.trackInfoTask = null;
	    this$0.showDialog(2);
	}
}
