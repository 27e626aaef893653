/*
 * Drives the tracker screens end to end under Robolectric, checking after each click both the app
 * database and the local BackendServer. That server starts once for the class, and its address
 * reaches the app through a system property. Before each test a new account is registered and
 * signed in, one tracker row is stored and bound on the server, and BLEService is created and
 * registered as the binder for any bind to it. Helpers open the activity a screen started, and
 * wait by advancing the main looper while background work finishes. The teardown clears the app
 * singletons so the next test rebuilds them.
 */
package com.wellelio.nutapp.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuService;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.InviteShareRequestBody;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.BackendServer;
import tracker.NutTracker;

/** The jobs on one tracker, from its settings screen, with BLEService bound and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackerScreensTest.AndroidRootArchive.class)
public class TrackerScreensTest {
    /**
     * Address of the stored tracker, which pairStoredTracker brings in range as a NutTracker.
     */
    static final String MAC = "C0:11:22:33:44:66";
    /**
     * The same twelve hex digits as MAC, read as one long and written in decimal: 0xC01122334466
     * gives "211179820762214". Every stored-row lookup goes through this string.
     */
    static final String ID = String.valueOf(0xC01122334466L);
    /**
     * Shared by every test and started only once, in startServer.
     */
    static BackendServer server;
    NutTrackerApplication app;
    ServiceController<BLEService> ble;
    /**
     * The row inserted in signedInWithATracker. Some tests change it and insert it again, and
     * others pass it straight to a screen.
     */
    Nut nut;

    /**
     * The host's part: Nordic's library resolves zip entries against the working directory,
     * which on Android is "/", and strips that leading "/".
     */
    @Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
    public static class AndroidRootArchive {
        /**
         * Replaces the DFU library's check of each zip entry name. A name is resolved against "/",
         * refused if it leaves intendedDir, and returned relative to that root.
         */
        @Implementation
        protected String validateFilename(String filename, String intendedDir) throws IOException {
            // getCanonicalPath collapses "..", so an entry such as "a/../../x" resolves to "/x"
            // before the prefix test below.
            String path = new File("/", filename).getCanonicalPath();
            if (!path.startsWith(new File("/", intendedDir).getCanonicalPath())) {
                throw new IllegalStateException("File is outside extraction target directory.");
            }
            // Dropping the first character turns "/nut.bin" into "nut.bin", a path that is then
            // resolved against the working directory.
            return path.substring(1);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The server URL is published as the nutapp.api.url property. stopServer removes it again
        // so it does not outlive this class in the same JVM.
        server = BackendServer.start(0);
        System.setProperty("nutapp.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("nutapp.api.url");
    }

    @Before
    public void signedInWithATracker() throws Exception {
        app = NutTrackerApplication.getInstance();
        // Bluetooth permissions are granted and the adapter is enabled before any screen or the
        // service checks them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The service is created but not started. Its onBind binder is then registered, so a
        // bindService for an Intent to BLEService receives this same instance, and the teardown
        // destroys it.
        ble = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
        // Drops any API clients left from an earlier test before the new account is registered.
        AppRetrofit.reset();
        // nanoTime makes the email unique, so registering never collides with an account from an
        // earlier test or run.
        signIn(register("owner" + System.nanoTime() + "@mail.example"));
        nut = new Nut();
        // uuid and tagId also carry nanoTime, so each test binds a tracker the server has not
        // seen.
        nut.uuid = "article-" + System.nanoTime();
        nut.tagId = "tag-" + System.nanoTime();
        nut.deviceId = ID;
        // Product 3 matches the NutTracker objects built with product id 3 and the Product saved
        // in the firmware tests.
        nut.productId = 3;
        // Version "10" is what the firmware tests compare against: a Product at "10" is not newer,
        // and one at "12" is.
        nut.firmwareVersion = "10";
        // initDefaults runs before the name is set, so whatever defaults it writes, the stored
        // name is "Keys".
        nut.initDefaults();
        nut.name = "Keys";
        app.getDatabaseManager().getNutDao().insertNut(nut);
        // Binds the same row on the server, so serverNut and the share tests find it under this
        // account.
        AppRetrofit.getNutApi().bindNut("v2", "bind", new UpdateNutRequestBody(nut)).blockingFirst();
    }

    @After
    public void reset() throws InterruptedException {
        // Lets pending main-looper work finish before the service it may still use is destroyed.
        Host.settle();
        ble.destroy();
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        ProductDataHelper.sInstance = null;
        // The database is closed before its static instance is cleared, so the next test opens a
        // fresh one.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
        }
        AppDatabase.instance = null;
        DataRepository.instance = null;
        AppRetrofit.reset();
    }

    /**
     * Returns the access_token of the new account. optString gives "" when the response has none.
     */
    static String register(String email) {
        return AppRetrofit.toJson(AppRetrofit.getApiService().register("email",
                RegisterRequestBody.createWithEmail(email, "secret1")).blockingFirst()).optString("access_token");
    }

    /**
     * Loads the account behind token with a Basic header, copies the token onto the user and makes
     * it the current user. Tests call this again to switch between owner and friend, which is why
     * AppRetrofit is reset after each change.
     */
    static void signIn(String token) throws Exception {
        JSONObject user = AppRetrofit.toJson(AppRetrofit.getApiService().getUser("Basic " + token).blockingFirst());
        User me = GsonHelper.fromJson(user.optString("user"), User.class);
        me.accessToken = token;
        MyUserManager.getInstance().setUser(me);
        AppRetrofit.reset();
    }

    /**
     * Reads the row from the database on every call. The waitFor conditions depend on this to see
     * writes that screens make in the background.
     */
    Nut stored() {
        return app.getDatabaseManager().findNutByIdentifier(ID);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist when this
        // returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    NutSettingActivity openSettings() {
        // Passes the freshly read row rather than the field, so changes a test has stored are what
        // the screen receives.
        return open(NutSettingActivity.class, new Intent(app, NutSettingActivity.class).putExtra("nut", stored()));
    }

    AboutNutActivity openAbout() {
        NutSettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_setting_about_device).performClick();
        return follow(settings, AboutNutActivity.class);
    }

    /** Opens the screen that from started last, checking it is of type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the next
        // start. If nothing was started, getComponent is called on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Polls up to 1000 times. Each round moves the main looper clock on by 100 ms and sleeps 10 ms
     * so network and database threads can post back. The limit is therefore about 10 s of real
     * time or 100 s of looper time, after which the final assert fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static String toast() {
        // Idles first so a toast posted from a callback is shown. The text is read from the custom
        // layout's tv_toast_text, and the result is null when no toast exists.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }

    /**
     * Collects every shown toast rather than the latest one, for checks where a later toast could
     * hide the one looked for.
     */
    List<String> toasts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        shadowOf(app).getShownToasts().forEach(t -> texts.add(
                ((TextView) t.getView().findViewById(R.id.tv_toast_text)).getText().toString()));
        return texts;
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idling runs the pending fragment transaction from show(), without which
        // findFragmentByTag returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void press(DialogFragment dialog, int button) {
        // The button is looked up in the dialog's own view, then the looper is idled so the work
        // posted by the click runs.
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertModeIsSwitchedOffFromTheSettings() throws Exception {
        NutSettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_setting_alert_mode).performClick();
        AlertModeSettingActivity alertMode = follow(settings, AlertModeSettingActivity.class);
        CheckBox alertModeBox = alertMode.findViewById(R.id.cb_setting_alert_mode);
        assertTrue(alertModeBox.isChecked());
        // Clicking unchecks the box. The write is asynchronous, so the test waits for alertModeOff
        // to become 1 before checking that the container is hidden.
        alertModeBox.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> stored().alertModeOff == 1);
        assertEquals(View.GONE, alertMode.findViewById(R.id.ll_alert_mode_setting_container).getVisibility());
    }

    @Test
    public void anEmptyNameIsRefusedAndANewNameIsSaved() throws Exception {
        AboutNutActivity about = openAbout();
        about.findViewById(R.id.fl_about_device_name).performClick();
        DialogFragment input = dialog(about, "input_text");
        EditText name = ((InputTextDialogFragment) input).editText;
        // An empty name must produce the name_is_empty_tips toast and leave the stored name as
        // "Keys".
        name.setText("");
        press(input, R.id.btn_positive);
        assertEquals(about.getString(R.string.name_is_empty_tips), toast());
        assertEquals("Keys", stored().name);
        name.setText("y Wallet");
        name.getText().insert(0, "M");   // typed in front of a name that holds a space
        press(input, R.id.btn_positive);
        // The rename is saved in the background, so the database is polled before the label on the
        // screen is checked.
        waitFor(() -> "My Wallet".equals(stored().name));
        assertEquals("My Wallet", ((TextView) about.findViewById(R.id.tv_about_device_name_text)).getText().toString());
    }

    @Test
    public void aTrackerWithoutANameTakesTheNameTyped() throws Exception {
        // The row is stored again without a name, so the input dialog opens with nothing to edit.
        nut.name = null;
        app.getDatabaseManager().getNutDao().insertNut(nut);
        AboutNutActivity about = openAbout();
        about.findViewById(R.id.fl_about_device_name).performClick();
        DialogFragment input = dialog(about, "input_text");
        ((InputTextDialogFragment) input).editText.setText("Wallet");
        press(input, R.id.btn_positive);
        waitFor(() -> "Wallet".equals(stored().name));
    }

    @Test
    public void shareByEmailOnceThenRemoveIt() throws Exception {
        String friend = "friend" + System.nanoTime() + "@mail.example";
        register(friend);
        NutSettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_setting_share_manage).performClick();
        ShareManageActivity share = follow(settings, ShareManageActivity.class);
        ((EditText) share.emptyView.findViewById(R.id.et_share_invite_email)).setText(friend);
        share.emptyView.findViewById(R.id.iv_share_invite_email_add).performClick();
        waitFor(() -> share.shareUsers.size() == 1);
        assertEquals(1, stored().getShareUsers().size());

        // Clears earlier toasts so that toasts() below only sees the reply to the repeated invite.
        ShadowToast.reset();
        // Called directly, not through the view. The duplicate must raise dmsg_share_exist while
        // the list still holds one user.
        share.requestInviteByEmail(friend);   // the same user again
        waitFor(() -> toasts().contains(share.getString(R.string.dmsg_share_exist)));
        assertEquals(1, share.shareUsers.size());

        // Removal asks for confirmation in the "baseDialog" dialog. After it, both the screen's
        // list and the stored row must have no shares.
        share.requestCancelShare(stored(), share.shareUsers.get(0));
        DialogFragment confirm = dialog(share, "baseDialog");
        press(confirm, R.id.btn_positive);
        waitFor(() -> share.shareUsers.isEmpty());
        assertTrue(stored().getShareUsers() == null || stored().getShareUsers().isEmpty());
    }

    /** The number typed is read in the owner's own country code. */
    @Test
    public void shareByPhoneReachesThatAccount() throws Exception {
        // The eight low digits of nanoTime are added to 13900000000. A remainder of 23456789, for
        // example, gives "13923456789", an eleven-digit number that differs on each run.
        String friend = String.valueOf(13900000000L + System.nanoTime() % 100000000L);
        AppRetrofit.getApiService().register("mobile", RegisterRequestBody.createWithMobile("+86", friend,
                phoneCode(friend, "NUT_REGISTER_ACCOUNT"), "secret1")).blockingFirst();
        String mine = String.valueOf(13700000000L + System.nanoTime() % 100000000L);
        // Gives the owner a +86 phone, so the friend's number typed without a code is read as +86.
        AppRetrofit.getApiService().bindPhone(Map.of("countryCode", "+86", "phone", mine, "captcha", phoneCode(mine, null))).execute();
        // Signs in again with the same token so the current user is reloaded with the phone just
        // bound.
        signIn(MyUserManager.getInstance().getUser().accessToken);
        NutSettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_setting_share_manage).performClick();
        ShareManageActivity share = follow(settings, ShareManageActivity.class);
        ((EditText) share.emptyView.findViewById(R.id.et_share_invite_phone)).setText(friend);
        share.emptyView.findViewById(R.id.iv_share_invite_phone_add).performClick();
        waitFor(() -> share.shareUsers.size() == 1);
    }

    /**
     * Asks the server to issue a code for +86 and phone, then reads it back from the server's
     * admin/captcha endpoint under "86-" plus the number. scene is null when the code is for
     * binding a phone.
     */
    static String phoneCode(String phone, String scene) throws Exception {
        AppRetrofit.getApiService().getCaptcha("captcha", CaptchaRequestBody.createWithMobile("+86", phone, scene)).execute();
        try (Scanner s = new Scanner(new URL(server.url() + "admin/captcha?account=86-" + phone).openStream())) {
            // The \A delimiter makes the Scanner return the whole response as one token, which is
            // parsed as JSON.
            return new JSONObject(s.useDelimiter("\\A").next()).getString("data");
        }
    }

    @Test
    public void batteryHistoryListsTheStoredRecords() throws Exception {
        List<BatteryRecord> records = new ArrayList<>();
        for (int level : new int[]{95, 40}) {
            BatteryRecord record = new BatteryRecord();
            record.deviceId = ID;
            record.batteryLevel = level;
            // createTime is 1_700_000_000 plus the level, so the two records get distinct times,
            // 1700000095 and 1700000040.
            record.createTime = 1_700_000_000L + level;
            records.add(record);
        }
        app.getDatabaseManager().getBatteryRecordDao().insert(records);
        AboutNutActivity about = openAbout();
        // Five taps are made on the battery row before the history screen is expected to start.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.fl_about_nut_battery).performClick();
        }
        BatteryListActivity battery = follow(about, BatteryListActivity.class);
        // Records are loaded in the background, so the test waits for both before laying the list
        // out.
        waitFor(() -> battery.records.size() == 2);
        RecyclerView list = battery.findViewById(R.id.rv_list);
        // Measuring and laying out the RecyclerView makes it create its rows, so getChildAt can
        // find them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.tv_battery_record_text)).getText().toString();
        // Only the format is checked. Either record may come first, and the text is passed to the
        // assertion as its failure message.
        assertTrue(first, first.endsWith(": 95%") || first.endsWith(": 40%"));
    }

    /** WCAG contrast ratio of two opaque colours (1 to 21). */
    static double contrast(int a, int b) {
        // Lighter plus 0.05 over darker plus 0.05. White against black gives (1 + 0.05) / (0 +
        // 0.05) = 21, and a colour against itself gives 1.
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    static double luminance(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        // Each sRGB channel is linearised. A channel of 0.5 becomes ((0.5 + 0.055) / 1.055)^2.4,
        // about 0.214.
        for (int i = 0; i < 3; i++) c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        // The channels are weighted by how strongly each is seen, so pure red has luminance 0.2126
        // and pure green 0.7152.
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /** The colour the button's background is drawn in, at its middle. */
    static int backgroundOf(TextView button) {
        // The background is drawn into a 48 by 48 bitmap and sampled at its centre, away from any
        // rounded corner or border.
        Bitmap drawn = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        button.getBackground().setBounds(0, 0, 48, 48);
        button.getBackground().draw(new Canvas(drawn));
        return drawn.getPixel(24, 24);
    }

    /**
     * Native graphics mode is needed so that drawing into the bitmap in backgroundOf produces real
     * pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void declareLostThenCancelIt() throws Exception {
        NutSettingActivity settings = openSettings();
        TextView action = settings.findViewById(R.id.bt_action);
        assertEquals(settings.getString(R.string.settings_declare_lost), action.getText().toString());
        // The title on the bar and the action on its button read.
        int bar = ((ColorDrawable) settings.findViewById(R.id.toolbar).getBackground()).getColor();
        // Both the title and the action must reach a contrast of at least 3 against what they sit
        // on.
        assertTrue(contrast(((TextView) settings.findViewById(R.id.actionbar_title)).getCurrentTextColor(), bar) >= 3);
        assertTrue(contrast(action.getCurrentTextColor(), backgroundOf(action)) >= 3);
        action.performClick();
        press(dialog(settings, "declare_lost"), R.id.btn_positive);
        // Declaring lost must set the local state to STATE_LOST and the server status to "LOSING".
        // Revoking returns them to STATE_DISCONNECTED and "NORMAL".
        waitFor(() -> stored().state == Nut.STATE_LOST);
        assertEquals("LOSING", serverNut().optString("status"));

        // The same button changes to the cancel text once the lost state is applied.
        waitFor(() -> settings.getString(R.string.settings_cancel_declare_lost).equals(action.getText().toString()));
        action.performClick();
        press(dialog(settings, "declare_revoke"), R.id.btn_positive);
        waitFor(() -> stored().state == Nut.STATE_DISCONNECTED);
        assertEquals("NORMAL", serverNut().optString("status"));
    }

    JSONObject serverNut() throws Exception {
        // The first entry of nutsOwn is taken. The account registered in setUp owns only the
        // tracker bound there.
        return AppRetrofit.toJson(AppRetrofit.getNutApi().getNuts().blockingFirst()).getJSONArray("nutsOwn").getJSONObject(0);
    }

    @Test
    public void firmwareUpdateStartsOnlyForANewerVersion() throws Exception {
        Product product = new Product();
        product.id = 3;
        product.firmware = new Firmware();
        product.firmware.version = "10";
        // The firmware file sits on the local server under oss/, the path the PUT below writes to.
        product.firmware.url = server.url() + "oss/nut-12.zip";
        // An OSS security token for FIRMWARE is fetched first. The upload's x-oss-security-token
        // header carries it.
        JSONObject token = AppRetrofit.toJson(AppRetrofit.getOssApi().getSecurityToken("nut-app", "FIRMWARE").execute().body()).getJSONObject("data");
        HttpURLConnection put = (HttpURLConnection) new URL(product.firmware.url).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("x-oss-security-token", token.getString("token"));
        put.setDoOutput(true);
        // The body only has to exist for the download to succeed, and these two bytes are its
        // whole content.
        put.getOutputStream().write(new byte[]{'P', 'K'});
        assertEquals(200, put.getResponseCode());
        ProductDataHelper.getInstance().saveProducts(List.of(product));
        NutSettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_setting_dfu).performClick();
        // Product firmware "10" equals the tracker's "10", so the tap only shows firmware_is_new
        // and adds no fragment.
        assertEquals(settings.getString(R.string.settings_firmware_is_new), toast());
        assertTrue(settings.getSupportFragmentManager().getFragments().isEmpty());

        // At "12" the same tap shows the download_progress dialog. The download then records a
        // localPath, and the file must exist there.
        product.firmware.version = "12";
        ProductDataHelper.getInstance().saveProducts(List.of(product));
        settings.findViewById(R.id.tv_setting_dfu).performClick();
        // Runs the pending transaction at once so the progress fragment can be found by its tag.
        settings.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("download_progress"));
        waitFor(() -> ProductDataHelper.getInstance().getProduct(3).firmware.localPath != null);
        assertTrue(new File(ProductDataHelper.getInstance().getProduct(3).firmware.localPath).exists());
    }

    @Test
    public void theDisconnectDialogOpensTheLocationMap() {
        Intent intent = new Intent(app, DialogContainerActivity.class)
                .putExtra("type", DialogContainerActivity.ACTION_DISCONNECT).putExtra("nut", stored());
        DialogContainerActivity container = open(DialogContainerActivity.class, intent);
        // The disconnect dialog is tagged with the tracker's ID. Its positive button must start
        // MapLocationActivity and finish the container.
        DialogFragment dialog = dialog(container, ID);
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.tv_dialog_message)).getText().toString()
                .contains("Keys is disconnected"));
        press(dialog, R.id.btn_positive);
        assertEquals(MapLocationActivity.class.getName(), shadowOf(container).getNextStartedActivity().getComponent().getClassName());
        assertTrue(container.isFinishing());
    }

    @Test
    public void aTrackerFoundByTheScanIsBoundWithItsName() throws Exception {
        // The new tracker's address read as a number, like ID: 0xC01122334477.
        String newId = String.valueOf(0xC01122334477L);
        NutTracker tracker = new NutTracker("C0:11:22:33:44:77", 3);
        tracker.comeInRange();
        // The already stored trackers are passed in, so the scan leaves them out and only the new
        // one is listed.
        ArrayList<Nut> nuts = new ArrayList<>(List.of(stored()));
        ScanDeviceActivity scan = open(ScanDeviceActivity.class, new Intent(app, ScanDeviceActivity.class).putParcelableArrayListExtra("nuts", nuts));
        waitFor(() -> !scan.deviceIds.isEmpty());
        assertEquals(List.of(newId), scan.deviceIds);   // the stored tracker is not offered
        RecyclerView list = scan.findViewById(R.id.rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        waitFor(scan::isFinishing);
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(newId, intent.getStringExtra("deviceId"));
        // The default is true, so this only passes when serviceError is present and false.
        assertFalse(intent.getBooleanExtra("serviceError", true));

        BindDeviceActivity bind = open(BindDeviceActivity.class, intent);
        EditText name = bind.findViewById(R.id.et_name);
        // A name of spaces only must be refused with bind_device_name_empty. "Bag" is then stored
        // under newId, and the tracker reports itself bound.
        name.setText("  ");
        shadowOf(bind).clickMenuItem(R.id.action_finish);
        assertEquals(bind.getString(R.string.bind_device_name_empty), toast());
        name.setText("Bag");
        shadowOf(bind).clickMenuItem(R.id.action_finish);
        waitFor(() -> app.getDatabaseManager().findNutByIdentifier(newId) != null);
        assertEquals("Bag", app.getDatabaseManager().findNutByIdentifier(newId).name);
        assertTrue(tracker.isBound());
    }

    @Test
    public void aCategoryPickedOnTheBindScreenSurvivesItsRecreation() {
        ActivityController<BindDeviceActivity> bind = Robolectric.buildActivity(BindDeviceActivity.class,
                new Intent(app, BindDeviceActivity.class).putExtra("deviceId", ID)).setup();
        bind.get().findViewById(R.id.fl_pair_device_category).performClick();
        DialogFragment picker = dialog(bind.get(), "baseDialog");
        RecyclerView list = picker.getDialog().findViewById(R.id.rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.getChildAt(1).performClick();   // WALLET, the second row
        press(picker, R.id.btn_positive);
        // recreate destroys the activity and builds it again, so the chosen category has to come
        // back through saved state.
        bind.recreate();
        assertEquals(DeviceCategory.WALLET.getValue(), bind.get().nut.category);
    }

    /** Pairs the stored tracker with BLEService, as the bind screen does, and marks it connected. */
    NutTracker pairStoredTracker() throws Exception {
        // Uses the stored tracker's MAC and product 3, so the pairing reaches the row inserted in
        // setUp.
        NutTracker tracker = new NutTracker(MAC, 3);
        tracker.comeInRange();
        Messenger service = new Messenger(ble.get().onBind(null));
        Bundle pair = new Bundle();
        pair.putString("device_address", MAC);
        pair.putInt("device_product_id", 3);
        // The first message, code 40, carries the address and product id in its data. The looper
        // is idled so it is handled before the next message is sent.
        Message connect = Message.obtain(null, 40);
        connect.setData(pair);
        service.send(connect);
        shadowOf(Looper.getMainLooper()).idle();
        // The second message, code 60, carries DeviceCmdFactory's pair command for ID. The test
        // then waits until the tracker reports itself bound.
        Message bind = Message.obtain(null, 60);
        bind.setData(DeviceCmdFactory.createPairCommand(ID));
        service.send(bind);
        waitFor(tracker::isBound);
        Nut nut = stored();
        // The row is marked connected, so the settings screen offers the ring action that
        // ringTheConnectedTrackerFromItsSettings expects.
        nut.state = Nut.STATE_CONNECTED;
        app.getDatabaseManager().getNutDao().insertNut(nut);
        return tracker;
    }

    @Test
    public void ringTheConnectedTrackerFromItsSettings() throws Exception {
        NutTracker tracker = pairStoredTracker();
        NutSettingActivity settings = openSettings();
        TextView action = settings.findViewById(R.id.bt_action);
        assertEquals(settings.getString(R.string.home_btn_call_device), action.getText().toString());
        action.performClick();
        FindDeviceActivity find = follow(settings, FindDeviceActivity.class);
        View ring = find.findViewById(R.id.iv_device_ring_status);
        ring.performClick();
        waitFor(tracker::isRinging);
        // The ring button is waited on until it is enabled again, because the second tap, which
        // must stop the ringing, only counts once it is.
        waitFor(ring::isEnabled);
        ring.performClick();
        waitFor(() -> !tracker.isRinging());
    }

    @Test
    public void theFindScreenOpensSilentWithTheRingButtonReady() throws Exception {
        NutTracker tracker = pairStoredTracker();
        FindDeviceActivity find = open(FindDeviceActivity.class, new Intent(app, FindDeviceActivity.class).putExtra("nut", stored()));
        // Settles pending work, so the test sees that opening the screen alone does not make the
        // tracker ring.
        Host.settle();
        assertFalse(tracker.isRinging());
        assertTrue(find.findViewById(R.id.iv_device_ring_status).isEnabled());
        TextView status = find.findViewById(R.id.tv_device_status);   // the tracker's signal places it
        // The status text is updated later, so the test waits for the "near" string.
        waitFor(() -> find.getString(R.string.home_nut_status_near).equals(status.getText().toString()));
    }

    @Test
    public void theOwnerDeletesTheTrackerAndAFriendDropsItsShare() throws Exception {
        String friend = "friend" + System.nanoTime() + "@mail.example";
        String friendToken = register(friend);
        // The owner invites the friend by email through the share API before switching accounts.
        AppRetrofit.getShareApi().inviteShareNut(InviteShareRequestBody.createWithEmail(nut.uuid, "1", "s", friend)).execute();
        String ownerToken = MyUserManager.getInstance().getUser().accessToken;
        signIn(friendToken);
        Nut shared = stored();
        // In the friend's copy, the row is marked as not owned and given the shareId the server
        // lists under nutsSub.
        shared.isOwner = false;
        shared.shareId = AppRetrofit.toJson(AppRetrofit.getNutApi().getNuts().blockingFirst())
                .getJSONArray("nutsSub").getJSONObject(0).getString("shareId");
        app.getDatabaseManager().getNutDao().insertNut(shared);
        AboutNutActivity friendAbout = open(AboutNutActivity.class, new Intent(app, AboutNutActivity.class).putExtra("nut", shared));
        friendAbout.findViewById(R.id.fl_about_device_delete).performClick();
        press(dialog(friendAbout, "sub_delete_shared"), R.id.btn_positive);
        // Deleting ends with a new screen being started. The test waits for that start before
        // checking that the friend's nutsSub is empty.
        waitFor(() -> shadowOf(friendAbout).peekNextStartedActivity() != null);
        assertEquals(0, AppRetrofit.toJson(AppRetrofit.getNutApi().getNuts().blockingFirst()).getJSONArray("nutsSub").length());

        signIn(ownerToken);
        // Back as owner, the original row is passed in. Deleting must start MainActivity and leave
        // nutsOwn empty on the server.
        AboutNutActivity owner = open(AboutNutActivity.class, new Intent(app, AboutNutActivity.class).putExtra("nut", nut));
        owner.findViewById(R.id.fl_about_device_delete).performClick();
        press(dialog(owner, "delete"), R.id.btn_positive);
        waitFor(() -> shadowOf(owner).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(owner).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AppRetrofit.toJson(AppRetrofit.getNutApi().getNuts().blockingFirst()).getJSONArray("nutsOwn").length());
    }

    @Test
    public void aPickedAlertSoundIsKept() throws Exception {
        // Every media source is given a 1000 ms duration, so the sound previews can prepare under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AlertModeSettingActivity alertMode = open(AlertModeSettingActivity.class,
                new Intent(app, AlertModeSettingActivity.class).putExtra("nut", stored()));
        alertMode.findViewById(R.id.fl_phone_alert_sound).performClick();
        SettingAlertSoundActivity sounds = follow(alertMode, SettingAlertSoundActivity.class);
        RecyclerView list = sounds.findViewById(R.id.rv_alert_sound);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // The third row is sound 2. Picking it must store alertSound 2 and return it as
        // selected_sound, whose default of 0 would fail the check.
        list.getChildAt(2).performClick();
        waitFor(() -> stored().alertSound == 2);
        sounds.onBackPressed();
        assertEquals(2, shadowOf(sounds).getResultIntent().getIntExtra("selected_sound", 0));
        // The result is delivered by hand with request code 1000. The label must then read "Sound
        // 2".
        alertMode.onActivityResult(1000, Activity.RESULT_OK, shadowOf(sounds).getResultIntent());
        assertEquals("Sound 2", ((TextView) alertMode.findViewById(R.id.tv_phone_alert_sound)).getText().toString());
    }

    @Test
    public void theTrackerAlertsOnDisconnectOnlyWithAlertModeAndDeviceAlertOn() throws Exception {
        NutTracker tracker = pairStoredTracker();
        Nut nut = stored();
        // Device alert starts off. Link alerting is expected only while both alert mode and device
        // alert are on.
        nut.deviceAlert = 0;
        nut.alertPeriodStart = nut.alertPeriodEnd = 0;   // all day
        AlertModeSettingActivity alertMode = open(AlertModeSettingActivity.class,
                new Intent(app, AlertModeSettingActivity.class).putExtra("nut", nut));
        CheckBox mode = alertMode.findViewById(R.id.cb_setting_alert_mode);
        CheckBox device = alertMode.findViewById(R.id.cb_device_alert);
        device.performClick();
        waitFor(tracker::isLinkAlertOn);
        mode.performClick();                 // alert mode off: the tracker stops alerting
        waitFor(() -> !tracker.isLinkAlertOn());
        device.performClick();               // device alert off, then alert mode on again
        mode.performClick();
        // Two seconds of looper time pass with device alert off, and the tracker must still not be
        // alerting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(tracker.isLinkAlertOn());
        device.performClick();               // both on
        waitFor(tracker::isLinkAlertOn);
    }

    @Test
    public void aTrackerSharedWithTwentyPeopleCannotBeSharedAgain() throws Exception {
        for (int i = 0; i < 20; i++) {
            String friend = "friend" + i + "-" + System.nanoTime() + "@mail.example";
            register(friend);
            // Twenty friends are invited through the API, not the screen, so the limit is already
            // reached when the screen opens.
            AppRetrofit.getShareApi().inviteShareNut(InviteShareRequestBody.createWithEmail(nut.uuid, "1", "s", friend)).execute();
        }
        ShareManageActivity share = open(ShareManageActivity.class, new Intent(app, ShareManageActivity.class).putExtra("nut", stored()));
        waitFor(() -> share.shareUsers.size() == 20);
        // Adding one more must open a dialog whose message contains dmsg_share_out_of_limit.
        shadowOf(share).clickMenuItem(R.id.action_add_share);
        DialogFragment limit = dialog(share, "baseDialog");
        assertTrue(((TextView) limit.getDialog().findViewById(R.id.tv_message)).getText().toString()
                .contains(share.getString(R.string.dmsg_share_out_of_limit)));
    }

    @Test
    public void findMyPhoneIsTurnedOffAndOnFromTheSettings() throws Exception {
        NutSettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_setting_find_phone).performClick();
        // Peeking leaves the intent queued for follow. receiveResult below also needs it, to match
        // the result to the request.
        Intent started = shadowOf(settings).peekNextStartedActivity();
        FindPhoneActivity findPhone = follow(settings, FindPhoneActivity.class);
        CheckBox box = findPhone.findViewById(R.id.cb_find_phone);
        assertTrue(box.isChecked());
        box.performClick();
        waitFor(() -> stored().findPhone == 0);
        findPhone.onBackPressed();
        // The result is delivered by hand, after which the settings row must read "off".
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, shadowOf(findPhone).getResultIntent());
        assertEquals(settings.getString(R.string.off),
                ((TextView) settings.findViewById(R.id.tv_setting_find_phone_open)).getText().toString());
        // Reopening from the stored row checks that the off setting persisted. Clicking the box
        // again must turn find phone back on.
        FindPhoneActivity again = open(FindPhoneActivity.class, new Intent(app, FindPhoneActivity.class).putExtra("nut", stored()));
        CheckBox boxAgain = again.findViewById(R.id.cb_find_phone);
        assertFalse(boxAgain.isChecked());
        boxAgain.performClick();
        waitFor(() -> stored().isFindPhoneOn());
    }

    @Test
    public void aPickedCategoryIsSavedAndShown() throws Exception {
        AboutNutActivity about = openAbout();
        about.findViewById(R.id.fl_about_device_category).performClick();
        Intent started = shadowOf(about).peekNextStartedActivity();
        SettingCategoryActivity categories = follow(about, SettingCategoryActivity.class);
        RecyclerView list = categories.findViewById(R.id.rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.getChildAt(1).performClick();   // WALLET, the second row
        // Picking a row finishes the category screen at once. Its result is then handed back to
        // the about screen by hand.
        assertTrue(categories.isFinishing());
        shadowOf(about).receiveResult(started, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        // The stored category is the string "Wallet", while the label shows the localised
        // bind_btn_select_name_wallet text.
        waitFor(() -> "Wallet".equals(stored().category));
        assertEquals(about.getString(R.string.bind_btn_select_name_wallet),
                ((TextView) about.findViewById(R.id.tv_about_device_category_text)).getText().toString());
    }

    @Test
    public void anAdvancedCommandDisconnectsTheTracker() throws Exception {
        NutTracker tracker = pairStoredTracker();
        waitFor(tracker::isConnected);
        AboutNutActivity about = openAbout();
        View entry = about.findViewById(R.id.tv_advanced_setting);
        // The advanced entry must stay hidden before each of five taps on the product id row, and
        // it is clicked only after the fifth.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.GONE, entry.getVisibility());
            about.findViewById(R.id.fl_about_nut_product_id).performClick();
        }
        entry.performClick();
        AdvancedSettingActivity advanced = follow(about, AdvancedSettingActivity.class);
        // Force disconnect must drop the tracker's connection and end with the toast_success
        // toast.
        advanced.findViewById(R.id.tv_force_disconnect).performClick();
        waitFor(() -> !tracker.isConnected());
        waitFor(() -> advanced.getString(R.string.toast_success).equals(toast()));
    }

    /** Nordic's library to the stand-in's bootloader, from the update screen. */
    @Test
    public void aFirmwareUpdateRunsToTheTrackerAndKeepsTheNewVersion() throws Exception {
        NutTracker tracker = pairStoredTracker();
        // The package is written to the cache directory and referenced as localPath, so the update
        // uses it without downloading.
        File zip = new File(app.getCacheDir(), "nut-12.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest names the bin and dat entries written below.
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"nut.bin\",\"dat_file\":\"nut.dat\"}}}"
                    .getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new ZipEntry("nut.dat"));
            // The init packet holds "12", the version the tracker must report once the update
            // ends.
            out.write("12".getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new ZipEntry("nut.bin"));
            byte[] image = new byte[5000];   // two data objects of the bootloader's 4096 bytes
            // A fixed seed makes the image bytes the same on every run.
            new Random(12).nextBytes(image);
            out.write(image);
        }
        Product product = new Product();
        product.id = 3;
        product.firmware = new Firmware();
        product.firmware.version = "12";
        product.firmware.localPath = zip.getPath();
        ProductDataHelper.getInstance().saveProducts(List.of(product));

        DfuActivity dfu = open(DfuActivity.class, new Intent(app, DfuActivity.class).putExtra("nut", stored()));
        Intent update;
        do {     // BLEService's own start comes first
            // Started services are taken from the queue until DfuService's intent appears. If it
            // never appears, getComponent is called on null.
            update = shadowOf(app).getNextStartedService();
        } while (!DfuService.class.getName().equals(update.getComponent().getClassName()));
        // Robolectric does not run started services on its own, so this intent is used to create
        // DfuService and start it with flags 0 and start id 1.
        Robolectric.buildService(DfuService.class, update).create().startCommand(0, 1);

        TextView status = dfu.findViewById(R.id.tv_dfu_status);
        waitFor(() -> dfu.getString(R.string.dfu_status_completed).equals(status.getText().toString()));
        // After completion, the tracker must report revision "12" and be out of DFU mode. The
        // stored firmwareVersion must also reach "12".
        assertEquals("12", tracker.getFirmwareRevision());
        assertFalse(tracker.isInDfuMode());
        waitFor(tracker::isConnected);   // BLEService reconnects the restarted tracker
        waitFor(() -> "12".equals(stored().firmwareVersion));
    }
}
