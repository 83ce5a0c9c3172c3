package com.meldetec.teloletpoharyanto;

import android.app.Activity;
import android.widget.LinearLayout;

/*
    Stand-in for the ad service, which is not part of this build: the ad area stays empty and
    hidden, and nothing is loaded or refreshed.
*/

public final class AdHelper {
    private AdHelper() {
    }

    public static void setupAds(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
            contentAdLayout.setVisibility(android.view.View.GONE);
        }
    }

    public static void resume() {
    }
}
