/*
 * Every call starts the intent as given, adding no flags or checks.
 */
package com.meldetec.teloletpoharyanto;

import android.app.Activity;
import android.content.Intent;

/*
    Opens the app's screens.
*/

public final class Navigator {
    private Navigator() {
    }

    public static void navigate(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
