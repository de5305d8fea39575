package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme.
 */
public class ThemeUtils {

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
