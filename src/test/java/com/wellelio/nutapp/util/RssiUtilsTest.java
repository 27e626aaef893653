/*
 * Checks that RssiUtils.rssiToLevel turns signal strengths into levels: 0 gives 0, -30 gives 5,
 * -72 gives 3 and -100 gives 1.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RssiUtilsTest {
    @Test
    public void levelsFollowTheDistanceSteps() {
        assertEquals(0, RssiUtils.rssiToLevel(0));
        assertEquals(5, RssiUtils.rssiToLevel(-30));
        assertEquals(3, RssiUtils.rssiToLevel(-72));
        assertEquals(1, RssiUtils.rssiToLevel(-100));
    }
}
