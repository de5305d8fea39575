/*
 * Neither method touches the activity or its container.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it shows no ads and the
 * container stays empty.
 */
public class AdManager {

    public static void showBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
