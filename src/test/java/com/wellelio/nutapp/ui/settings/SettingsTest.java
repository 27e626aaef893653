/*
 * Drives the settings and about screens from the main drawer against a local backend. One backend
 * is started for the whole class and its address is published as the nutapp.api.url system
 * property. Before each test, the Host starts, a signed-in user with fixed alert flags is
 * installed, and MainActivity is built. openFromDrawer turns a drawer click into the launched
 * activity. The tests then check the alert check-box rules, the update check, the rendering of the
 * release notes, and changes to map source and language.
 */
package com.wellelio.nutapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.Host;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.ui.fragment.dialog.LanguagePickerDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapSourceBLDialog;
import com.wellelio.nutapp.util.PrefUtils;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import server.BackendServer;

/** Settings and about screens, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Shared by every test in the class; it is started once before the first test and stopped
     * after the last.
     */
    private static BackendServer server;
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        // The tests never hard-code the port; they reach the backend only through server.url(),
        // both here and in setAppVersion.
        server = BackendServer.start(0);
        // The property has to be set before any activity is built, which is why this runs in
        // @BeforeClass rather than per test.
        System.setProperty("nutapp.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("nutapp.api.url");
    }

    @Before
    public void signedIn() {
        Host.start();
        User user = new User();
        user.uuid = "settings-user";
        user.accessToken = "token";
        // Starting flags: sound on, vibration off, alert-on-silent on;
        // alertSwitchesStayConsistentAndAreSaved relies on exactly this mix when it turns sound
        // off.
        user.phoneAlertSoundOpen = 1;
        user.phoneAlertVibrationOpen = 0;
        user.phoneAlertOnSilentOpen = 1;
        MyUserManager.getInstance().setUser(user);
        // The user must be set before MainActivity is built, so the activity starts signed in.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        Host.stop();
    }

    /**
     * Clicks a drawer item and takes the intent that MainActivity started for a result. It asserts
     * that the intent targets the expected class, then builds and sets up that activity from the
     * same intent, so any extras reach it.
     */
    private <T extends FragmentActivity> T openFromDrawer(int item, Class<T> type) {
        main.onNavigationItemClick(item);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the first tagged DialogFragment that is not a loading dialog, or null when there is
     * none. The null result is what waitFor polls on until the update dialog appears.
     */
    private static DialogFragment dialogOf(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getTag() != null && !f.getClass().getSimpleName().contains("Loading")) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /**
     * Sets what the backend reports as the current app version by POSTing the JSON text to its
     * admin/appVersion path as UTF-8. A status other than 200 fails the test at once, before any
     * screen is touched.
     */
    private static void setAppVersion(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "admin/appVersion").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void alertSwitchesStayConsistentAndAreSaved() {
        SettingActivity settings = openFromDrawer(R.id.nav_menu_setting, SettingActivity.class);
        CheckBox sound = settings.findViewById(R.id.cb_phone_alert_sound);
        CheckBox vibration = settings.findViewById(R.id.cb_phone_alert_vibration);
        CheckBox onSilent = settings.findViewById(R.id.cb_phone_alert_on_silent);
        // One click turns sound off; the asserts below check both the saved user and the other two
        // boxes.
        sound.performClick();   // off: vibration comes on, alerting on silent goes off
        User saved = MyUserManager.getInstance().getUser();
        assertEquals(0, saved.phoneAlertSoundOpen);
        assertEquals(1, saved.phoneAlertVibrationOpen);
        assertEquals(0, saved.phoneAlertOnSilentOpen);
        assertTrue(vibration.isChecked());
        assertFalse(onSilent.isEnabled());

        // After smart alert, sound is saved as 1 again, and its box is checked and disabled, so it
        // can't be turned off by hand.
        settings.findViewById(R.id.cb_phone_smart_alert).performClick();   // smart alert locks both on
        assertEquals(1, MyUserManager.getInstance().getUser().phoneAlertSoundOpen);
        assertTrue(sound.isChecked());
        assertFalse(sound.isEnabled());
    }

    @Test
    public void updateCheckComparesVersionsAndForcedUpdateBlocks() throws Exception {
        AboutUsActivity about = openFromDrawer(R.id.nav_menu_about, AboutUsActivity.class);
        // Version 1.0, code 1 with no forced update; the check must end in the is_new_version
        // toast rather than a dialog.
        setAppVersion("{versionName:'1.0',versionCode:1,forceUpdate:false,noticeEnable:true,appType:'Release',description:'-'}");
        about.findViewById(R.id.tv_new_version).performClick();
        // waitFor polls because the version request completes off the main thread.
        Host.waitFor(() -> about.getString(R.string.is_new_version).equals(Host.toast()));

        // Version 9.0, code 900, forced. The download URL points back at the same local server, so
        // no outside host is contacted.
        setAppVersion("{versionName:'9.0',versionCode:900,forceUpdate:true,noticeEnable:true,appType:'Release',"
                + "description:'Fixes',downloadUrl:'" + server.url() + "oss/apk/app.apk'}");
        about.findViewById(R.id.tv_new_version).performClick();
        Host.waitFor(() -> dialogOf(about) != null);
        // A forced update must not be dismissable: the dialog that appears is not cancelable.
        assertFalse(dialogOf(about).isCancelable());
    }

    @Test
    public void releaseNotesAreRenderedFromTheirAsset() {
        AboutUsActivity about = openFromDrawer(R.id.nav_menu_about, AboutUsActivity.class);
        // The release-note row starts a MarkdownActivity; the intent it started is replayed to
        // build that page.
        about.findViewById(R.id.tv_release_note).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        MarkdownActivity page = Robolectric.buildActivity(MarkdownActivity.class, intent).setup().get();
        CharSequence text = ((TextView) page.findViewById(R.id.tv_markdown_text)).getText();
        assertTrue(text.toString().startsWith("Release notes"));
        // The rendered text keeps no ** markers and carries at least one StyleSpan, so bold
        // markdown became styling rather than literal characters.
        assertFalse(text.toString().contains("**"));
        assertTrue(((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0);
    }

    @Test
    public void languageAndMapSourceAreChanged() {
        SettingActivity settings = openFromDrawer(R.id.nav_menu_setting, SettingActivity.class);
        assertEquals(settings.getString(R.string.app_setting_language),
                ((TextView) settings.findViewById(R.id.tv_app_setting_language)).getText().toString());
        settings.findViewById(R.id.tv_app_setting_map_setting).performClick();
        // Idling the main looper lets the bottom-sheet fragment transaction run before the
        // fragment list is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settings.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MapSourceBLDialog)
                .findFirst().get().getView().findViewById(R.id.tv_map_source_google).performClick();
        // Picking Google stores map source 2 and relabels the row with "Google".
        assertEquals(2, MyUserManager.getInstance().getUser().mapSource);
        assertEquals("Google", ((TextView) settings.findViewById(R.id.tv_app_setting_map_setting_text)).getText().toString());

        settings.findViewById(R.id.tv_app_setting_language).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        LanguagePickerDialogFragment picker = (LanguagePickerDialogFragment) settings.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof LanguagePickerDialogFragment).findFirst().get();
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out by hand at 1000×4000. Otherwise getChildAt(5) would find no row.
        RecyclerView rows = picker.getView().findViewById(R.id.rv_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 4000);
        rows.getChildAt(5).performClick();   // Français
        // Confirming stores "fr", switches the activity's configuration locale, and restarts
        // MainActivity; all three are asserted below.
        picker.getView().findViewById(R.id.btn_positive).performClick();
        try {
            assertEquals("fr", PrefUtils.getAppLanguage(settings));
            assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restores the US default locale even if an assertion fails, so later tests in the
            // same JVM don't run under the locale this test switched to.
            Locale.setDefault(Locale.US);
        }
    }
}
