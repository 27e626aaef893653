/*
 * Sets up and tears down the process-wide state that Robolectric screen tests share. start clears
 * the user singleton and the Retrofit client, marks the permission guide as skipped, and registers
 * a created BLEService's binder for bindService. stop first drains the main looper, then destroys
 * that service and nulls the user, database-helper, Room and repository singletons, so the next
 * test builds fresh ones. Call start before building activities and stop after them.
 */
package com.wellelio.nutapp.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.util.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The host's part for screen tests: BLEService bound, static singletons reset, waiting on the main looper. */
public final class Host {
    /** The app target (R.string.app_target) a test runs as; null keeps the build's own. */
    @Implements(Resources.class)
    public static class TargetSetting extends ShadowResources {
        /**
         * This field is static, so it applies to every Resources instance while it is set.
         * Host.stop never resets it, so a test that sets it must clear it itself.
         */
        public static String target;
        @RealObject
        Resources resources;

        @Implementation
        protected String getString(int id) {
            // Only the app_target id is swapped, and only while target is non-null. Every other
            // id, and that id when target is null, falls through to the real object's getText.
            return id == R.string.app_target && target != null ? target : resources.getText(id).toString();
        }
    }

    /**
     * The field is kept from start to stop so that stop destroys the same instance whose binder
     * was registered.
     */
    private static ServiceController<BLEService> ble;

    public static Application start() {
        MyUserManager.sInstance = null;
        AppRetrofit.reset();
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setPermissionGuideSkipped(app, true);
        ble = Robolectric.buildService(BLEService.class).create();
        // Any bindService for this component name is connected to this created instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), ble.get().onBind(null));
        return app;
    }

    public static void stop() throws InterruptedException {
        // Settle runs before the singletons are nulled, so callbacks posted by background work
        // still find this test's objects.
        settle();
        ble.destroy();
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        // A test may never open the database, so it is closed only when it exists.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
        DataRepository.instance = null;
    }

    /**
     * The screens' database answers come from other threads; lets them land while this test's app
     * is there, not in the next test's.
     */
    public static void settle() throws InterruptedException {
        // The loop ends after five idle checks in a row (about 100 ms of quiet) or after 50 rounds
        // (about one second). A busy check resets quiet to zero, and each round idles after
        // checking, so work that arrived during the sleep still runs.
        for (int i = 0, quiet = 0; i < 50 && quiet < 5; i++) {
            Thread.sleep(20);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of the last toast (ToastUtils shows its own view). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown. Otherwise it reads the text field of the custom
        // toast layout.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 1000 rounds of 20 ms, about 20 seconds, and idles the main looper before
        // each sleep so posted results can make the condition true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle and check let a condition met on the last round pass, while one still false
        // fails the test here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
