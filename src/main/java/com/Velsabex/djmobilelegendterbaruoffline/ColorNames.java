/*
 * Supplies the theme's colorPrimary as the default colour and the application label as its display
 * name.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;

/**
 * The screens' default colour and the name shown for it in the last-resort share text
 * ("Listening to %s"), which is the app's label.
 */
public class ColorNames {

    public static int getDefault(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    public static String getName(Context context, int color) {
        // The colour argument is not used; every colour gets the same name.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
