/*
 * Checks the bounds Position.isValid applies and the great-circle distance and its formatted text.
 */
package com.wellelio.nutapp.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    @Test
    public void validityNeedsCoordinatesOnTheGlobeOtherThanZero() {
        assertTrue(new Position(1L, 39.9, 116.4).isValid());
        // (0, 0) is rejected, as are latitudes beyond ±90 and longitudes beyond ±180.
        assertFalse(new Position(1L, 0, 0).isValid());
        assertFalse(new Position(1L, 90.5, 10).isValid());
        assertFalse(new Position(1L, 10, -181).isValid());
        assertFalse(new Region().isValid());
    }

    @Test
    public void distanceIsGreatCircleMetres() {
        Position a = new Position(1L, 0.0, 10.0);
        Position b = new Position(2L, 1.0, 10.0);
        // One degree of latitude on a sphere of radius 6371 km is 6371000 × π / 180 ≈ 111195 m.
        assertEquals(111195, GeneralUtil.getDistance(a, b), 1);
        assertEquals(0, GeneralUtil.getDistance(a, a), 0.001);
        assertEquals("111.2km", FormatUtils.formatDistance(0, 10, 1, 10));
        // 0.001 degree is about 111 m and is shown in whole metres, while one degree is shown in
        // kilometres with one decimal.
        assertEquals("111m", FormatUtils.formatDistance(0, 10, 0.001, 10));
    }
}
