package com.meldetec.teloletpoharyanto;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/*
    Reads colours and styles from the current theme.
*/

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /* the colour that a theme attribute holds, -1 when it holds none */
    public static int resolveColor(Context context, int attr) {
        // -1 as an ARGB int is opaque white, so a missing colour and white give the same value.
        return attrColor(context, attr, -1);
    }

    /* the resource id that a theme attribute points at, 0 when it names none */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With true, references are followed to the end, so resourceId is the final resource; 0 is
        // never a valid id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /* a context that applies the given style on top of the current theme */
    public static Context getThemeStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /* the primary text colour of a themed context */
    public static int getTextColor(Context themed) {
        return attrColor(themed, android.R.attr.textColorPrimary, -1);
    }

    /* the secondary text colour of a themed context, the fallback when it has none */
    public static int colorOf(Context themed, int fallback) {
        return attrColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int attrColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        // recycle() hands the array back for reuse, so the colour is read out of it first.
        a.recycle();
        return color;
    }
}
