/*
 * Tests MyUserManager's stored sign-in across simulated restarts and its silence-window check.
 * Setting both static singletons to null makes the next getInstance build fresh objects that load
 * from storage, which stands in the test for a new process. The same reset after each test keeps
 * one test's user from leaking into the next.
 */
package com.wellelio.nutapp.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellelio.nutapp.provider.BaseDataHelper;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyUserManagerTest {
    @After
    public void restartProcess() {
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
    }

    @Test
    public void signedInUserSurvivesRestartUntilLogout() {
        User user = new User();
        user.uuid = "u-1";
        user.accessToken = "token";
        // Stored as 0, read back after the restart as alert sound disabled.
        user.phoneAlertSoundOpen = 0;
        MyUserManager.getInstance().setUser(user);

        restartProcess();
        MyUserManager manager = MyUserManager.getInstance();
        assertTrue(manager.isLoggedIn());
        assertEquals("token", manager.getUser().accessToken);
        assertFalse(manager.isAlertSoundEnabled());

        manager.logout();
        restartProcess();
        assertFalse(MyUserManager.getInstance().isLoggedIn());
        assertNull(MyUserManager.getInstance().getUser());
    }

    @Test
    public void silencePassingMidnightBelongsToItsStartDay() {
        Silence night = new Silence();
        // Times are seconds after midnight, 22:00 to 07:00, so the window crosses midnight.
        night.startTime = 22 * 3600;
        night.endTime = 7 * 3600;
        RepeatTime friday = new RepeatTime();
        // Bit 4 is the only day set, the one the assertions pair with Friday.
        friday.value = 1 << 4;
        night.repeatTimes.add(friday);

        assertTrue(MyUserManager.isInSilence(night, at(Calendar.FRIDAY, 23)));
        // Saturday 06:00 falls in the part of Friday's window after midnight, while Saturday 23:00
        // starts a window on a day that is not set.
        assertTrue(MyUserManager.isInSilence(night, at(Calendar.SATURDAY, 6)));
        assertFalse(MyUserManager.isInSilence(night, at(Calendar.SATURDAY, 23)));
        assertFalse(MyUserManager.isInSilence(night, at(Calendar.FRIDAY, 12)));
    }

    private static Calendar at(int dayOfWeek, int hour) {
        // Only day of week and hour are set, within the current week; minutes and seconds stay at
        // the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar;
    }
}
