package com.meldetec.teloletpoharyanto;

final class Audio167077$18 implements Runnable {
	final Audio167077 this$0;
	final AudioItem val$a;
	
	Audio167077$18(final Audio167077 audio167077, final AudioItem audioitem) {
		this$0 = audio167077;
		val$a = audioitem;
	}

	@Override
	public final void run() {
	      this$0.removeDialog(3);
	      this$0.pendingItem = null;
	      // Unlike Audio167077$17, the task is cleared here before the fields are filled.
	      this$0.trackInfoTask = null;
	      this$0.trackInfoTitle = val$a.title;
	      this$0.trackInfoArtist = "";
	      this$0.trackInfoAlbum = "";
	      this$0.trackInfoYear = "";
	      this$0.trackInfoShoutcast = "";
	      this$0.trackInfoDescription = val$a.description;
	      this$0.trackInfoScrollY = 0;
	      this$0.showingTrackInfo = true;
	      this$0.showDialog(2);
	}
}
