package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

/*
    Closes Audio167054's progress dialog and says so when no track is waiting for its info.
*/

final class MetadataItemMissing implements Runnable {
    final Audio167054 activity;

    MetadataItemMissing(Audio167054 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog also drops the kept dialog, so the next showDialog(3) builds a fresh one.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
