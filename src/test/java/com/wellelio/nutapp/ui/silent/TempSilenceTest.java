/*
 * Checks temporary silencing of one tracker from its settings screen. Setup signs in a user and
 * inserts a single tracker row. The test builds NutSettingActivity for that row, picks 30 minutes
 * in the bottom sheet, watches the countdown run out on the looper's clock, and then ends the
 * silence from the same row. stored() re-reads the row each time, so every check sees what the
 * database holds now.
 */
package com.wellelio.nutapp.ui.silent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.Host;
import com.wellelio.nutapp.ui.device.NutSettingActivity;
import com.wellelio.nutapp.ui.fragment.dialog.TempSilentBLDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Silencing one tracker for a while from its settings (the service alerts only when isAlertEnabled). */
@RunWith(RobolectricTestRunner.class)
public class TempSilenceTest {
    /**
     * The tracker is stored under this device id, and stored() looks it up by the same id.
     */
    private static final String ID = "211252839294549";
    private NutTrackerApplication app;

    @Before
    public void signedInWithATracker() {
        app = (NutTrackerApplication) Host.start();
        User user = new User();
        user.uuid = "temp-silent-user";
        user.accessToken = "token";
        MyUserManager.getInstance().setUser(user);
        Nut nut = new Nut();
        nut.uuid = "article-temp";
        nut.deviceId = ID;
        nut.productId = 3;
        // The name is set after initDefaults, so no default filled in there can replace it.
        nut.initDefaults();
        nut.name = "Keys";
        app.getDatabaseManager().getNutDao().insertNut(nut);
    }

    @After
    public void tearDown() throws InterruptedException {
        Host.stop();
    }

    private Nut stored() {
        // Looks the tracker up again on every call, so waitFor predicates see database writes made
        // after the screen was built.
        return app.getDatabaseManager().findNutByIdentifier(ID);
    }

    @Test
    public void trackerIsSilencedForHalfAnHourThenAlertsAgain() throws Exception {
        NutSettingActivity settings = Robolectric.buildActivity(NutSettingActivity.class,
                new Intent(app, NutSettingActivity.class).putExtra("nut", stored())).setup().get();
        settings.findViewById(R.id.tv_setting_temp_silent).performClick();
        // Idling runs the fragment transaction, so the picker dialog exists before the fragment
        // list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        TempSilentBLDialog picker = null;
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof TempSilentBLDialog) picker = (TempSilentBLDialog) f;
        }
        picker.picker.setValue(0);   // 30 minutes
        picker.getView().findViewById(R.id.tv_confirm).performClick();
        Host.waitFor(() -> stored().isTempSilent());
        assertFalse(stored().isAlertEnabled());   // the service's check: no disconnect alert
        // tempSilentEndTime is in seconds, so the current time is divided from milliseconds. With
        // a 30-minute pick, left must lie between 1741 and 1800 seconds.
        long left = stored().tempSilentEndTime - System.currentTimeMillis() / 1000;
        assertTrue(left > 29 * 60 && left <= 30 * 60);
        TextView label = settings.findViewById(R.id.tv_setting_temp_silent_time);
        // The label may already have counted down a few seconds, so anything from 29:50 to 30:00
        // is accepted.
        assertTrue(label.getText().toString().matches("(29:5.|30:00)"));
        // Advancing the looper 31 minutes lets the on-screen countdown pass its 30-minute end,
        // which clears the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));   // the countdown runs out
        assertEquals("", label.getText().toString());

        settings.findViewById(R.id.tv_setting_temp_silent).performClick();   // the same row ends a silence
        // The end time is reset to 0, and alerts come back on.
        Host.waitFor(() -> stored().tempSilentEndTime == 0);
        assertTrue(stored().isAlertEnabled());
        assertEquals(settings.getString(R.string.pop_window_temp_silent_close), Host.toast());
    }
}
