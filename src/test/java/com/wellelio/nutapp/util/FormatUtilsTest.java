/*
 * Checks FormatUtils conversions between clock text and seconds from midnight, and the rendering
 * of weekday bit masks.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {
    @Test
    public void periodsAreSecondsFromMidnight() {
        // 22:00 is 22 × 3600 = 79200 and 07:00 is 7 × 3600 = 25200.
        assertArrayEquals(new int[]{79200, 25200}, FormatUtils.parseTimeRange("22:00", "07:00"));
        // 27000 is 7.5 hours, so the end shows as 07:30; start and end are joined by "--".
        assertEquals("22:00--07:30", FormatUtils.formatTimeRange(79200, 27000));
        assertArrayEquals(new String[]{"22:00", "07:00"}, FormatUtils.splitTimeRange(79200, 25200));
        // An alert period from 0 to 0 yields null, not an empty pair.
        assertNull(FormatUtils.splitAlertPeriod(0, 0));
    }

    @Test
    public void repeatDaysFollowWeekBits() {
        String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        // 5 is bits 0 and 2, so Mon and Wed; 96 is 32 + 64, bits 5 and 6, so Sat and Sun.
        assertEquals("Mon Wed", FormatUtils.formatRepeatDays(days, 5));
        assertEquals("Sat Sun", FormatUtils.formatRepeatDays(days, 96));
    }
}
