/*
 * Checks two parts of the launcher under Robolectric. Every row of MainActivity's list must start
 * the activity named by the package plus the matching MainActivity.SCREENS entry. An
 * AspectRatioImageView told to adjust by width must take its height from its drawable's
 * proportions.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tappingATitleStartsItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is read as the only child of the content frame, so MainActivity must set a
        // ListView as its whole content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started.
            assertEquals(activity.getPackageName() + "." + MainActivity.SCREENS[i],
                         shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aspectRatioImageViewMeasuresToTheDrawablesRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.arivAdjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.setupActivity(MainActivity.class), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Width is fixed at 400 and height may go up to 1000; a 200 by 100 drawable is twice as
        // wide as tall, so height becomes 400 * 100 / 200 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
