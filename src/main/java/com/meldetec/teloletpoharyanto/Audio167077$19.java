package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class Audio167077$19 implements Runnable {
	final Audio167077 this$0;
	
	Audio167077$19(final Audio167077 audio167077) {
		this$0 = audio167077;
	}

	@Override
	public final void run() {
	      this$0.removeDialog(3);
	      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
