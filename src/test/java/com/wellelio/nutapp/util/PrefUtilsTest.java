/*
 * Checks PrefUtils storage: found times keyed by device, widget ids read from JSON text, the app
 * language kept in its own file, and the weekly spacing of the rating prompt.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void foundTimesOfDevicesShareOneEntry() {
        // Two devices are written one after the other; both must still read back afterwards, and
        // an unknown device reads as 0.
        PrefUtils.saveDeviceLatestFoundTime(context, "A1", 1700L);
        PrefUtils.saveDeviceLatestFoundTime(context, "B2", 1800L);
        assertEquals(1700L, PrefUtils.getDeviceLatestFoundTime(context, "A1"));
        assertEquals(1800L, PrefUtils.getDeviceLatestFoundTime(context, "B2"));
        assertEquals(0L, PrefUtils.getDeviceLatestFoundTime(context, "C3"));
    }

    @Test
    public void widgetIdsAndLanguageKeepTheirOwnShapeAndFile() {
        // With nothing saved the widget ids read as an empty array; "[3,7]" reads back as {3, 7}.
        assertArrayEquals(new int[0], PrefUtils.getDeviceAppWidgetIdList(context));
        PrefUtils.setDeviceAppWidgetIdList(context, "[3,7]");
        assertArrayEquals(new int[]{3, 7}, PrefUtils.getDeviceAppWidgetIdList(context));

        MultiLanguageUtils.saveLanguage(context, "zh", "CN");
        assertEquals("zh", PrefUtils.getAppLanguage(context));
        // The language saved through MultiLanguageUtils is readable via PrefUtils, yet it is not
        // kept under key_app_language in the default preferences.
        assertFalse(PrefUtils.getDefaultPreferences(context).contains("key_app_language"));
    }

    @Test
    public void ratingPopsAtFirstThenWaitsAWeek() {
        // The first check is due. Calling it apparently records the pop time, because the next
        // call straight after is not due.
        assertTrue(PrefUtils.isRatingPopDue(context));
        assertFalse(PrefUtils.isRatingPopDue(context));
        // Moving the last pop 8 days back, more than a week, makes it due again.
        PrefUtils.setUserRatingPopTime(context, System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        assertTrue(PrefUtils.isRatingPopDue(context));
    }
}
