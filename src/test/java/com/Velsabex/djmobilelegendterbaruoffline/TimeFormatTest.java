/*
 * Checks TimeFormat.format on millisecond values at the edges of its minute and hour formats.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {

    @Test
    public void formatsMinutesAndHours() {
        // A negative value and anything under one second both give 0:00.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:00", TimeFormat.format(999));
        // 65000 ms is 1 minute 5 seconds; seconds get two digits and minutes do not.
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        // 3723000 ms is 1 h 2 min 3 s, and an hour field appears only from 3600000 ms.
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
