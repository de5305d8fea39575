/*
 * Reads colours and style resources from a context's theme. ContextThemeWrapper lets a caller
 * overlay a style first. The colour helpers fall back to a default when the theme leaves an
 * attribute unset.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public class ThemeUtils {

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // If the attribute is not in the theme, resolveAttribute fails and data keeps the
        // TypedValue default of 0, which is transparent black.
        return value.data;
    }

    /**
     * The style a reference attribute (e.g. toolbar_theme) points to; 0 when the theme sets none.
     */
    public static int getThemeResId(Context context, int attr) {
        // A one-element array, so the value is read at index 0 and missing resolves to 0. The
        // TypedArray is recycled straight away, as the API requires.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour; without one, the active colour at half its alpha.
     */
    public static int getInactiveColor(Context themed, int active) {
        // The fallback halves the alpha and keeps the RGB. For active 0xFF336699, 255/2 = 127 =
        // 0x7F, giving 0x7F336699.
        return getColor(themed, android.R.attr.textColorSecondary,
                        ((Color.alpha(active) / 2) << 24) | (active & 0x00FFFFFF));
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        // Uses the fallback when the theme does not set the attribute.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
